/*
 * Forwards the enter, exit and exception events of two instrumented methods, search and action, to
 * the JndiProbe in the static probe field. Each event goes to a different probe method. Exit hooks
 * pass only the owner class, while exception hooks also pass the Throwable raised by the
 * instrumented method.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.JndiProbe;

// Entry points called from instrumented code; each forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM3Callee {

    public static JndiProbe probe;

    public static void __ejt_i_enter_search(Class<?> owner, Object param1Name, Object selfThiz, Object param3Args) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.recordLookupWithFilter(owner, param1Name, selfThiz, param3Args); } catch(Throwable t) { PM3Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_search(Class<?> owner) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.completeLookup(owner); } catch(Throwable t) { PM3Callee.probe.handleThrowable(t); }
    }

    /**
     * The caught variable is named t2 because t is already the parameter holding the instrumented
     * method's Throwable, which reportFailure receives.
     */
    public static void __ejt_i_exception_search(Throwable t, Class<?> owner) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.reportFailure(t, owner); } catch(Throwable t2) { PM3Callee.probe.handleThrowable(t2); }
    }

    public static void __ejt_i_enter_action(Class<?> owner, Object selfActionObj, Object selfActionName) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.recordLookup(owner, selfActionObj, selfActionName); } catch(Throwable t) { PM3Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_action(Class<?> owner) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.reportPayload(owner); } catch(Throwable t) { PM3Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exception_action(Throwable t, Class<?> owner) throws Throwable
    {
        JndiProbe probe = PM3Callee.probe;
        if(probe == null) return;
        try { probe.handleFailure(t, owner); } catch(Throwable t2) { PM3Callee.probe.handleThrowable(t2); }
    }

}
