/*
 * Mutable holder for one payload and an int position; take returns the payload and leaves the slot
 * empty.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadSlot {
    public BasePayloadInfo payload;
    public int position;

    public BasePayloadInfo take() {
        BasePayloadInfo result = payload;
        payload = null;
        return result;
    }
}
