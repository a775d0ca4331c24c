package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * A live event that carries a throughput and additional data.
 */
public class DynamicInstantEvent extends DynamicCountedEvent {
    private Object[] additionalData;

    public DynamicInstantEvent(int type) {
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
