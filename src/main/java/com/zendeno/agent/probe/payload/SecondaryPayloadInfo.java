package com.zendeno.agent.probe.payload;

/**
 * A copy of a payload that is kept as a secondary payload of another one.
 */
public class SecondaryPayloadInfo extends WrappedPayloadInfo {

    public SecondaryPayloadInfo(BasePayloadInfo payload) {
        super(payload);
    }
}
