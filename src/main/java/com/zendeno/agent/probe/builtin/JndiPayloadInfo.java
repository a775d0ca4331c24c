/*
 * Payload record for JNDI queries: it passes the call context and query text to its base class and
 * reports a fixed type code.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Payload info for JNDI queries.
 *
 */
class JndiPayloadInfo extends BasePayloadInfo
{
    public JndiPayloadInfo(ProbeInterceptorContext callContext, String payloadString)
    {
        super(callContext, payloadString);
    }

    @Override
    public int getType()
    {
        return -3;
    }
}
