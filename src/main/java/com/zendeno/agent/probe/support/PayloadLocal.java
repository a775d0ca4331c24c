/*
 * Gives each thread its own PayloadHolder, created on first use. exit, take and setPayload all act
 * on the calling thread's holder. setPayload replaces the payload without changing the depth, so
 * exit still returns it only at the outermost level.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadLocal extends ThreadLocal {
    protected PayloadHolder createHolder() {
        return new PayloadHolder();
    }

    public BasePayloadInfo exit() {
        PayloadHolder holder = (PayloadHolder) get();
        return holder.exit();
    }

    public BasePayloadInfo take() {
        PayloadHolder holder = (PayloadHolder) get();
        return holder.take();
    }

    public void setPayload(BasePayloadInfo payload) {
        PayloadHolder holder = (PayloadHolder) get();
        holder.payload = payload;
    }

    @Override
    protected Object initialValue() {
        return createHolder();
    }
}
