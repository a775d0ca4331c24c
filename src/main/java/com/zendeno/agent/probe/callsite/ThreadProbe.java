/*
 * Forwards thread hooks to agent bookkeeping. Sleep begin and end mark the current thread as
 * sleeping or awake in LockManager, the status hooks set and reset an override status, and the
 * naming and start hooks report a thread's name and its start to Agent.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.agent.probe.support.TypeDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

@Hooks({
        @Hook(name = "setName", priority = 6144, before = TypeDescriptor.OBJECT, type = TypeDescriptor.VOID),
        @Hook(name = "sleep", type = TypeDescriptor.VOID),
        @Hook(name = "start", priority = 6144)
})
public class ThreadProbe extends RecordingProbe {
    public static final String DISPLAY_CLASS = "org/eclipse/swt/widgets/Display";

    public InterceptionMethod[] getInterceptionMethods() {
        // Display's sleep()Z waits for UI events; it sets the override thread status and resets
        // it on exit.
        return new InterceptionMethod[] { new InterceptionDefinition(DISPLAY_CLASS, "sleep", "()Z", 256).setLabel("swtSleep") };
    }

    public void beginSleep(Class<?> currentClass, Object thread) {
        LockManager.handleSleep(Thread.currentThread(), true);
    }

    public void endSleep(Class<?> currentClass) {
        LockManager.handleSleep(Thread.currentThread(), false);
    }

    // Runs the normal exit when the hooked method throws, so the current thread is not left marked
    // as sleeping.
    public void endSleepOnError(Throwable t, Class<?> currentClass) {
        this.endSleep(currentClass);
    }

    public void beginOverrideThreadStatus(Class<?> currentClass, Object thread) {
        Agent.setOverrideThreadStatus(2);
    }

    public void resetThreadStatus(Class<?> currentClass) {
        Agent.resetOverrideThreadStatus();
    }

    // Same reset on exceptional exit, so the override status does not outlive the hooked call.
    public void resetThreadStatusOnError(Throwable t, Class<?> currentClass) {
        this.resetThreadStatus(currentClass);
    }

    public void nameThread(Class<?> currentClass, Thread thread, String name) {
        Agent.setThreadName(thread, name);
    }

    public void threadStarted(Class<?> currentClass, Object thread) {
        Agent.registerThreadStart(thread);
    }
}
