package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class RmiPayloadInfo extends BasePayloadInfo {
    public RmiPayloadInfo(ProbeInterceptorContext context, String description) {
        super(context, description);
        ProbeHandler.fillTimingAndId(context, this);
    }

    @Override
    public int getType() {
        return -32;
    }
}
