/*
 * Timed payload for one process stream operation. ProcessProbe.beginEvent creates it and
 * finishStreamOperation consumes it; getType reports the fixed code -12.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * A payload info for process I/O operations.
 */
class ProcessPayloadInfo extends BasePayloadInfo {

    /**
     * @param descriptor the descriptor
     */
    ProcessPayloadInfo(Object descriptor) {
        super(descriptor);
    }

    @Override
    public int getType() {
        return -12;
    }

}
