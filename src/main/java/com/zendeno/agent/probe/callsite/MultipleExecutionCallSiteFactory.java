/*
 * Fetches the current call site from InstrumentationProbe, creating it only when asked, and marks
 * any call site found for multiple execution.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;

final class MultipleExecutionCallSiteFactory implements CallSiteSource {

    public ProbeHandler.CallSite findCallSite(boolean create) {
        ProbeHandler.CallSite callSite = InstrumentationProbe.fetchCallSite(create);
        if (callSite != null) {
            callSite.setMultipleExecution();
        }
        return callSite;
    }
}
