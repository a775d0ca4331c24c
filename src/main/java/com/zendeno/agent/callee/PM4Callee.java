/*
 * Forwards servlet events to the probe in the static field. One hook forwards a status value, and
 * the others mark the start, normal end and failure of a service call. Each hook returns at once
 * while the field is null.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.ServletProbe;
import com.zendeno.agent.probe.builtin.ServletProbeImpl;

// Entry points called from instrumented code; each forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM4Callee {

    /**
     * Typed as the implementation class, while each hook reads it into a ServletProbe local. The
     * probe calls therefore go through the interface, and handleThrowable goes through this
     * field's type.
     */
    public static ServletProbeImpl probe;

    public static void __ejt_i_enter_status(Class<?> owner, Object selfResponseObj, int param1Status) throws Throwable
    {
        ServletProbe probe = PM4Callee.probe;
        if(probe == null) return;
        try { probe.recordStatus(owner, selfResponseObj, param1Status); } catch(Throwable t) { PM4Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_service(Class<?> owner, Object selfServletObj, Object param1ServletRequest) throws Throwable
    {
        ServletProbe probe = PM4Callee.probe;
        if(probe == null) return;
        try { probe.beforeRequest(owner, selfServletObj, param1ServletRequest); } catch(Throwable t) { PM4Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_service(Class<?> owner) throws Throwable
    {
        ServletProbe probe = PM4Callee.probe;
        if(probe == null) return;
        try { probe.handleCompletion(owner); } catch(Throwable t) { PM4Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exception_service(Throwable t, Class<?> owner) throws Throwable
    {
        ServletProbe probe = PM4Callee.probe;
        if(probe == null) return;
        try { probe.handleError(t, owner); } catch(Throwable t2) { PM4Callee.probe.handleThrowable(t2); }
    }

}
