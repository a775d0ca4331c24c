/*
 * Static hooks that instrumented call sites invoke on entry to and exit from operations: spawn,
 * schedule, execute, submit, thread start, display exec, event dispatch, repeat, run and
 * invoke-many, plus the exit of initInvocationEvent. Each hook copies the shared static probe into
 * a local and returns at once when none is installed. Otherwise it forwards the class and
 * arguments to the matching probe callback. Any Throwable from that callback goes to the probe's
 * handleThrowable, which decides whether it propagates to the instrumented code. Exit hooks pass
 * only the class, so pairing an exit with its earlier enter is left to the probe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.InstrumentationProbe;

import java.util.Collection;

// Static entry points called from instrumented code; each forwards to the installed probe, if any.
public class PM9Callee {
    /**
     * Probe shared by all hooks; while it is null every hook does nothing. Each hook reads it once
     * into a local so the null check and the callback use the same instance.
     */
    public static InstrumentationProbe probe;

    /**
     * Entry of a spawn call: passes the class and target object to onSpawnStart.
     */
    public static void __ejt_i_enter_call(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        // Failures inside the probe callback are routed to handleThrowable instead of escaping
        // directly, so whether they propagate is the probe's decision.
        try {
            probe.onSpawnStart(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of a spawn call: only the class is reported, to onSpawnEnd.
     */
    public static void __ejt_i_exit_call(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onSpawnEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of a schedule call: the target object and its argument go to onScheduleStart.
     */
    public static void __ejt_i_enter_schedule(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onScheduleStart(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of a schedule call, reported to onScheduleEnd.
     */
    public static void __ejt_i_exit_schedule(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onScheduleEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of an execute call: target object and argument go to onExecuteStart.
     */
    public static void __ejt_i_enter_execute(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onExecuteStart(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of an execute call, reported to onExecuteEnd.
     */
    public static void __ejt_i_exit_execute(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onExecuteEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of a submit call: target object and argument go to onSubmitStart.
     */
    public static void __ejt_i_enter_submit(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onSubmitStart(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of a submit call, reported to onSubmitEnd.
     */
    public static void __ejt_i_exit_submit(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onSubmitEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of a thread start: reported to onThreadStart; this hook has no matching exit hook.
     */
    public static void __ejt_i_enter_start(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onThreadStart(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of displayExec: target object and argument are reported as the start of an event via
     * onEventStart.
     */
    public static void __ejt_i_enter_displayExec(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onEventStart(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of displayExec, reported to onEventEnd.
     */
    public static void __ejt_i_exit_displayExec(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onEventEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of dispatchInvocationEvent: the object goes to onEventDispatch.
     */
    public static void __ejt_i_enter_dispatchInvocationEvent(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onEventDispatch(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of dispatchInvocationEvent, reported to onEventDispatchEnd.
     */
    public static void __ejt_i_exit_dispatchInvocationEvent(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onEventDispatchEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of a repeat call: target object and argument go to onRepeatStart.
     */
    public static void __ejt_i_enter_repeat(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onRepeatStart(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of a repeat call, reported to onRepeatEnd.
     */
    public static void __ejt_i_exit_repeat(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onRepeatEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of run: reported as the start of a call through onCallStart.
     */
    public static void __ejt_i_enter_run(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onCallStart(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of run, reported to onCallEnd.
     */
    public static void __ejt_i_exit_run(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onCallEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Entry of invokeMany: tasks arrives as Object and is cast to Collection inside the try, so a
     * non-collection argument ends up in handleThrowable like any probe failure.
     */
    public static void __ejt_i_enter_invokeMany(Class clazz, Object object, Object tasks) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onInvokeAllStart(clazz, object, (Collection)tasks);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exit of invokeMany, reported to onInvokeAllEnd.
     */
    public static void __ejt_i_exit_invokeMany(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onInvokeAllEnd(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Runs on exit of initInvocationEvent, not on entry, so the object reaches onSyncStart only
     * after initialization has finished.
     */
    public static void __ejt_i_exit_initInvocationEvent(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.onSyncStart(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

}
