package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.ExceptionalProbe;

// Entry point called from instrumented code; forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM8Callee {

    public static ExceptionalProbe probe;

    public static void __ejt_i_enter_exceptional(Class<?> owner, Object param0Throwable) throws Throwable
    {
        ExceptionalProbe probe = PM8Callee.probe;
        if(probe == null) return;
        try { probe.onEnter(owner, param0Throwable); } catch(Throwable t) { PM8Callee.probe.handleThrowable(t); }
    }

}
