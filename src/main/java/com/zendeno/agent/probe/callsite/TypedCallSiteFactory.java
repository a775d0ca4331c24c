/*
 * Fetches the current thread's call site through fetchCallSite, passing create along, and marks
 * any non-null result with type 1 for trackInterception's type check.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;

final class TypedCallSiteFactory implements CallSiteSource {
    public ProbeHandler.CallSite findCallSite(boolean create) {
        ProbeHandler.CallSite callSite = InstrumentationProbe.fetchCallSite(create);
        if (callSite != null) {
            callSite.setType(1);
        }

        return callSite;
    }
}
