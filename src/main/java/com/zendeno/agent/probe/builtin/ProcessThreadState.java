/*
 * Per-thread state for ProcessProbe. Its payload field carries a begun stream operation from
 * beginEvent to finishStreamOperation. The exception callbacks reset it to null.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Process thread state.
 */
class ProcessThreadState extends ProbeThreadState {

    /**
     * The open payload info. May be null when there is no open operation.
     */
    BasePayloadInfo payload;

    /**
     * @param probe the probe itself
     */
    ProcessThreadState(AbstractInterceptorProbe probe) {
        super(probe);
    }

}
