/*
 * Holds a web service call's payload together with its call site.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;

class WebServiceCallState {
    WebServicePayload payload;
    ProbeHandler.CallSite callSite;
}
