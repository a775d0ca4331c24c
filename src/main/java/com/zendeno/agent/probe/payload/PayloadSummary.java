package com.zendeno.agent.probe.payload;

/**
 * The sum of the payloads of one description and type. It starts as a copy of the first payload
 * (description, type, count and times) and takes in the others with merge.
 */
public class PayloadSummary extends BasePayloadInfo {
    private final int type;

    public PayloadSummary(BasePayloadInfo payload) {
        super(payload.getDescriptor());
        type = payload.getType();
        count = payload.getCount();
        initTime(payload);
    }

    @Override
    public int getType() {
        return type;
    }
}
