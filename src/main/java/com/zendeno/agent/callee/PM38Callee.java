/*
 * Forwards exits and one entry of instrumented methods to the NamingProbe in the static probe
 * field. It skips the call while the field is null. Three of the four hooks pass a result object
 * with the owner class, each to a different probe method.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.NamingProbe;

// Entry points called from instrumented code; each forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM38Callee {

    public static NamingProbe probe;

    public static void __ejt_i_exit_jbNaming(Object result, Class<?> owner) throws Throwable
    {
        NamingProbe probe = PM38Callee.probe;
        if(probe == null) return;
        try { probe.registerProxy(result, owner); } catch(Throwable t) { PM38Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_jbEjbProxy(Object result, Class<?> owner) throws Throwable
    {
        NamingProbe probe = PM38Callee.probe;
        if(probe == null) return;
        try { probe.recordRemembered(result, owner); } catch(Throwable t) { PM38Callee.probe.handleThrowable(t); }
    }

    /**
     * The enter half of the jbEjbProxy pair casts its argument to Class and hands it to
     * rememberTarget. The exit half then gives the result to recordRemembered, which suggests the
     * probe holds the class between the two calls.
     */
    public static void __ejt_i_enter_jbEjbProxy(Class<?> owner, Object selfThiz, Object param1Class) throws Throwable
    {
        NamingProbe probe = PM38Callee.probe;
        if(probe == null) return;
        try { probe.rememberTarget(owner, selfThiz, (Class) param1Class); } catch(Throwable t) { PM38Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_wlNaming(Object result, Class<?> owner) throws Throwable
    {
        NamingProbe probe = PM38Callee.probe;
        if(probe == null) return;
        try { probe.registerBusinessProxy(result, owner); } catch(Throwable t) { PM38Callee.probe.handleThrowable(t); }
    }

}
