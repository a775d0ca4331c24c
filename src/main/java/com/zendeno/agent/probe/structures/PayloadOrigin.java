package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Where a payload was made: the call tree and the thread of the payload it was taken from, so that
 * later payloads can be placed at the same origin.
 */
public class PayloadOrigin {
    private final int callTreeId;
    private final long threadManagerId;

    public PayloadOrigin(BasePayloadInfo payload) {
        callTreeId = payload.getCallTreeId();
        threadManagerId = payload.getThreadManagerId();
    }

    public PayloadOrigin(PayloadOrigin original) {
        callTreeId = original.callTreeId;
        threadManagerId = original.threadManagerId;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }
}
