/*
 * Payload that passes its control data to the base class and reports type -10.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class FilePayload extends BasePayloadInfo {
    FilePayload(Object controlObjectData) {
        super(controlObjectData);
    }

    @Override
    public int getType() {
        return -10;
    }
}
