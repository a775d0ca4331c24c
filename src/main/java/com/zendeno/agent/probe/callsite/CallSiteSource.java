/*
 * Declares one lookup that returns a ProbeHandler.CallSite, taking a boolean create flag.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;

interface CallSiteSource {
    ProbeHandler.CallSite findCallSite(boolean create);
}
