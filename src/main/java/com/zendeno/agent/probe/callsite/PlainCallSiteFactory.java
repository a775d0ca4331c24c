/*
 * Fetches the current thread's call site through fetchCallSite, passing create along unchanged.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;

final class PlainCallSiteFactory implements CallSiteSource {
    public ProbeHandler.CallSite findCallSite(boolean create) {
        return InstrumentationProbe.fetchCallSite(create);
    }
}
