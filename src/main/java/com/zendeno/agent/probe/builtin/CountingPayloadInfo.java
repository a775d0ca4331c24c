/*
 * Payload info carrying an event count that can be set at construction, changed later, or reset
 * together with the source and description.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Specialized payload info for the JDBC probe.
 */
public class CountingPayloadInfo extends BasePayloadInfo {

    public CountingPayloadInfo(ProbeInterceptorContext source, String description) {
        super(source, description);
    }

    public CountingPayloadInfo(ProbeInterceptorContext source, String description, int eventCount) {
        this(source, description);
        this.count = eventCount;
    }

    public int getType() {
        // -1 equals the number given to the JDBC probe context in ProbeRegistry.
        return -1;
    }

    /**
     * Change the event count.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Reinitializes this instance and returns it.
     */
    public CountingPayloadInfo reset(ProbeInterceptorContext source, String description, int eventCount) {
        setDescription(source, description);
        count = eventCount;
        return this;
    }

}
