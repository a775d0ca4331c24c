/*
 * Gives each thread its own new BasePayloadInfo, created on the first get.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

final class PayloadThreadLocal extends ThreadLocal {
    protected BasePayloadInfo createInfo() {
        return new BasePayloadInfo();
    }

    protected Object initialValue() {
        return createInfo();
    }
}
