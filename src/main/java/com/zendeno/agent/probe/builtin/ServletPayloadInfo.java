package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class ServletPayloadInfo extends BasePayloadInfo {
    public ServletPayloadInfo(String description) {
        super(description);
    }

    @Override
    public int getType() {
        return -4;
    }
}
