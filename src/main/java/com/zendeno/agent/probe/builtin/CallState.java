package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;

class CallState {
    WebServicePayload payload;
    ProbeHandler.CallSite callSite;
}
