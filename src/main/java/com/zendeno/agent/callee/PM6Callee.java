/*
 * Forwards thread events to the ThreadProbe in the static field: a start, a rename, and
 * enter/exit/exception hooks around both sleep and swtSleep. The sleep family goes to beginSleep,
 * endSleep and endSleepOnError. The swtSleep family goes to beginOverrideThreadStatus, and its
 * exit and exception hooks both restore the status through resetThreadStatus and
 * resetThreadStatusOnError.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.ThreadProbe;

// Entry points called from instrumented code; each forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM6Callee {

    public static ThreadProbe probe;

    public static void __ejt_i_enter_start(Class<?> owner, Object selfThread) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.threadStarted(owner, selfThread); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_setName(Class<?> owner, Object selfThiz, Object param1ThreadName) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        // The receiver is cast to Thread and the name to String before the call. A value of
        // another type throws ClassCastException inside the try, which then goes to
        // handleThrowable.
        try { probe.nameThread(owner, (Thread) selfThiz, (String) param1ThreadName); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_swtSleep(Class<?> owner) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.resetThreadStatus(owner); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_swtSleep(Class<?> owner, Object selfThiz) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        // Begins an override of the thread's status. The exit hook above or the exception hook
        // below resets it, depending on how the instrumented method ends.
        try { probe.beginOverrideThreadStatus(owner, selfThiz); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exception_swtSleep(Throwable t, Class<?> owner) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.resetThreadStatusOnError(t, owner); } catch(Throwable t2) { PM6Callee.probe.handleThrowable(t2); }
    }

    public static void __ejt_i_enter_sleep(Class<?> owner, Object selfThiz) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.beginSleep(owner, selfThiz); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_sleep(Class<?> owner) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.endSleep(owner); } catch(Throwable t) { PM6Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exception_sleep(Throwable t, Class<?> owner) throws Throwable
    {
        ThreadProbe probe = PM6Callee.probe;
        if(probe == null) return;
        try { probe.endSleepOnError(t, owner); } catch(Throwable t2) { PM6Callee.probe.handleThrowable(t2); }
    }

}
