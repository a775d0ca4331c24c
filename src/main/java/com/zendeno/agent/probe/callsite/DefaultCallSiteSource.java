package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;

final class DefaultCallSiteSource implements CallSiteSource {

    public ProbeHandler.CallSite findCallSite(boolean indirect) {
        ProbeHandler.CallSite callSite = InstrumentationProbe.fetchCallSite(indirect);
        if (callSite != null) {
            callSite.setMultipleExecution();
        }
        return callSite;
    }
}
