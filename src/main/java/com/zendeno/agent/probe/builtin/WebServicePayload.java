/*
 * Payload for one web service call, with timing and id filled in from the interceptor context at
 * construction. It reports the fixed payload type -33.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class WebServicePayload extends BasePayloadInfo {
    public WebServicePayload(ProbeInterceptorContext ci, String description) {
        super(ci, description);
        ProbeHandler.fillTimingAndId(ci, this);
    }

    @Override
    public int getType() {
        return -33;
    }
}
