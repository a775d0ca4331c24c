package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * An event read from a snapshot that carries a throughput and additional data.
 */
public class InstantEvent extends CountedEvent {
    private Object[] additionalData;

    public InstantEvent(int type) {
        super(type);
    }

    @Override
    public Object[] getAdditionalData() {
        return additionalData;
    }

    @Override
    public ProbeEvent additionalData(Object[] args) {
        additionalData = args;
        return this;
    }
}
