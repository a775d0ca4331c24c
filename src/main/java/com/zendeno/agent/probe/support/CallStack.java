/*
 * Counts call nesting and remembers one payload together with the depth at which it was set. pop
 * returns that payload only once the depth falls below that mark.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class CallStack {
    public boolean enter() {
        depth++;
        // Returns true when no payload is held at the new depth.
        return payload == null;
    }

    public void setPayload(BasePayloadInfo payload) {
        this.payload = payload;
        this.mark = depth;
    }

    public int getMark() {
        return mark;
    }

    public BasePayloadInfo pop() {
        if (depth <= 0) {
            return null;
        }
        depth--;
        // Example: setPayload at depth 2 sets mark 2; popping from 3 to 2 returns null, and
        // popping from 2 to 1 returns the payload and clears it.
        if (depth >= mark) {
            return null;
        }
        BasePayloadInfo result = payload;
        payload = null;
        mark = 0;
        return result;
    }

    private BasePayloadInfo payload;
    private int depth;
    private int mark;
}
