package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class FileOpenPayload extends BasePayloadInfo {
    FileOpenPayload(Object controlObjectData) {
        super(controlObjectData);
    }

    @Override
    public int getType() {
        return -10;
    }
}
