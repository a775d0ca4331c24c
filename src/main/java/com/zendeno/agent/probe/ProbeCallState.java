/*
 * Per-call nesting counter with an attached payload. enter reports true only for the outermost
 * entry. exit returns the payload only when depth drops back to zero, and clears it if the probe's
 * isResetPayload says so. An exit at depth zero returns null and leaves depth at zero.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class ProbeCallState extends ProbeThreadState {

    private int depth;
    public BasePayloadInfo payload;

    public ProbeCallState(AbstractInterceptorProbe probe) {
        super(probe);
    }

    public boolean enter() {
        // Post-increment: the first enter sees 0 and returns true; nested enters return false.
        return this.depth++ ==  0;
    }

    public BasePayloadInfo exit(AbstractInterceptorProbe probe) {
        if (this.depth > 0) {
            this.depth--;
            if (this.depth ==  0) {
                BasePayloadInfo info = this.payload;
                if (probe.isResetPayload()) {
                    this.payload = null;
                }

                return info;
            }
        }

        return null;
    }

    /**
     * Hands over the payload and clears it, regardless of depth.
     */
    public BasePayloadInfo takePayload() {
        BasePayloadInfo info = this.payload;
        this.payload = null;
        return info;
    }

    public void setPayload(BasePayloadInfo info) {
        this.payload = info;
    }
}
