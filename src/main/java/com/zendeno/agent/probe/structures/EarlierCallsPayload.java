/*
 * Summary payload labelled "[Earlier calls]" with count starting at zero and a type fixed at
 * construction; PayloadRingBuffer creates one per payload type and merges evicted payloads into
 * it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class EarlierCallsPayload extends BasePayloadInfo {
    private int type;

    public EarlierCallsPayload(int type) {
        super(ProbeHandler.getZendeNoDescriptor("[Earlier calls]"));
        this.type = type;
        count = 0;
    }

    @Override
    public int getType() {
        return type;
    }
}
