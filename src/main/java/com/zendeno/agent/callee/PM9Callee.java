package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.InstrumentationProbe;

import java.util.Collection;

// Static entry points called from instrumented code; each forwards to the installed probe, if any.
public class PM9Callee {
    public static InstrumentationProbe probe;

    public static void __ejt_i_enter_call(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterCall(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_call(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitCall(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_schedule(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterSchedule(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_schedule(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitSchedule(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_execute(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterExecute(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_execute(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitExecute(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_submit(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterSubmit(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_submit(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitSubmit(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_start(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterStart(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_displayExec(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterDisplayExec(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_displayExec(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitDisplayExec(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_dispatchInvocationEvent(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterDispatchInvocationEvent(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_dispatchInvocationEvent(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitDispatchInvocationEvent(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_repeat(Class clazz, Object object, Object argument) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterRepeat(clazz, object, argument);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_repeat(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitRepeat(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_run(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterRun(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_run(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitRun(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_invokeMany(Class clazz, Object object, Object tasks) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.enterInvokeMany(clazz, object, (Collection)tasks);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_invokeMany(Class clazz) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitInvokeMany(clazz);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_initInvocationEvent(Class clazz, Object object) throws Throwable {
        InstrumentationProbe probe = PM9Callee.probe;
        if (probe == null) {
            return;
        }

        try {
            probe.exitInitInvocationEvent(clazz, object);
        } catch (Throwable e) {
            PM9Callee.probe.handleThrowable(e);
        }
    }

}
