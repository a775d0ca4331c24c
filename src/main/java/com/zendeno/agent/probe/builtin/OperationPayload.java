/*
 * Represents one recorded MongoDB operation, adding its type and statement text to the base
 * payload. The description is the name alone when metaData is null, or the type's operation name
 * followed by the name. reset sets the same values again, so an instance can be reused.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;

public class OperationPayload extends BasePayloadInfo {

    private int opType;
    private String text;

    public OperationPayload(ProbeInterceptorContext ctx, int opType, String name, String text, MetaDataImpl metaData) {
        super(ctx, metaData == null ? name : metaData.getOperationName(opType) + name);
        this.opType = opType;
        this.text = text;
    }

    protected int getOpType() {
        return opType;
    }

    @Override
    public int getType() {
        return -35;
    }

    /**
     * Hands out the text once: the finally block clears it after the return value is taken, so a
     * second call returns null.
     */
    public String takeText() {
        try {
            return text;
        } finally {
            text = null;
        }
    }

    public OperationPayload reset(ProbeInterceptorContext ctx, int opType, String name, String text, MetaDataImpl metaData) {
        this.opType = opType;
        this.text = text;
        this.setDescription(ctx, metaData == null ? name : metaData.getOperationName(opType) + name);
        return this;
    }
}
