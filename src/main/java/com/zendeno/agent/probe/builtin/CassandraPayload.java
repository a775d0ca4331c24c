/*
 * Carries a Cassandra operation's index and name for a probe, with a description built from both.
 * The constructor and reuse set the same fields, so reuse lets one instance serve a new operation.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;

public class CassandraPayload extends BasePayloadInfo {
    private int operationIndex;
    private String operationName;

    public CassandraPayload(ProbeInterceptorContext ci, int operationIndex, String operationName, MetaDataImpl metaData) {
        // With metadata, the description is the metadata's name for this index followed by
        // operationName; without it, operationName alone.
        super(ci, metaData == null ? operationName : metaData.getOperationName(operationIndex) + operationName);
        this.operationIndex = operationIndex;
        this.operationName = operationName;
    }

    int getOperationIndex() {
        return operationIndex;
    }

    @Override
    public int getType() {
        return -36;
    }

    public String takeName() {
        // The name is handed out once: the finally clears the field after the return value is
        // taken, so a second call gets null.
        try {
            return operationName;
        } finally {
            operationName = null;
        }
    }

    /**
     * Sets a new operation index and description on this payload.
     *
     * @param ci context for the description
     * @param operationIndex new index
     * @param operationName new name
     */
    public CassandraPayload reuse(ProbeInterceptorContext ci, int operationIndex, String operationName, MetaDataImpl metaData) {
        this.operationIndex = operationIndex;
        this.operationName = operationName;

        // Builds the description by the same rule as the constructor.
        setDescription(ci, metaData == null ? operationName : metaData.getOperationName(operationIndex) + operationName);
        return this;
    }
}
