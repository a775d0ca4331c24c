/*
 * Holds the payload for one HBase call. Its base name is the operation type's name followed by the
 * table string, and it keeps the type code and a one-shot summary for building the event.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;

public class HBaseOperationInfo extends BasePayloadInfo
{
    private int operationType;
    private String summary;

    public HBaseOperationInfo(ProbeInterceptorContext context, int operationType, String tableString, String summary, MetaDataImpl metaData)
    {
        super(context, metaData.getOperationName(operationType) + tableString);
        this.operationType = operationType;
        this.summary = summary;
    }

    final int getOperationType()
    {
        return operationType;
    }

    @Override
    public int getType()
    {
        return -37;
    }

    /**
     * Returns the summary and clears it in the finally block, so a second call yields null and the
     * string is not retained after use.
     */
    public String takeSummary()
    {
        try {
            return summary;
        } finally {
            summary = null;
        }
    }
}
