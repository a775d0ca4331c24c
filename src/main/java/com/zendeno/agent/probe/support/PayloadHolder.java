/*
 * Tracks nesting depth and one payload. exit hands back the payload only when the outermost enter
 * unwinds, while take removes it at any depth.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadHolder {
    public boolean enter() {
        // True only for the outermost entry, when depth goes from 0 to 1.
        return depth++ == 0;
    }

    public BasePayloadInfo exit() {
        // An unmatched exit returns null and does not drive the depth negative.
        if (depth <= 0) {
            return null;
        }
        depth--;
        if (depth != 0) {
            return null;
        }
        BasePayloadInfo result = payload;
        payload = null;
        return result;
    }

    public BasePayloadInfo take() {
        BasePayloadInfo result = payload;
        payload = null;
        return result;
    }

    public BasePayloadInfo payload;
    private int depth;
}
