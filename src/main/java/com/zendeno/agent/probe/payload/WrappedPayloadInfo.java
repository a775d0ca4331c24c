package com.zendeno.agent.probe.payload;

import java.util.Collection;

/**
 * A summary that also keeps the call tree, the thread and the secondary payloads of the payload it
 * was copied from.
 */
public class WrappedPayloadInfo extends PayloadSummary {
    private final Collection secondaries;

    public WrappedPayloadInfo(BasePayloadInfo payload) {
        super(payload);
        callTreeId = payload.getCallTreeId();
        threadManagerId = payload.getThreadManagerId();
        secondaries = payload.getSecondaryPayloads();
    }

    @Override
    public Collection getSecondaryPayloads() {
        return secondaries;
    }
}
