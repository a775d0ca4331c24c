package com.zendeno.agent.probe.events;

/**
 * A live duration event that carries the events of its secondary payloads.
 */
public class DynamicSecondaryDurationEvent extends PrimaryProbeEvent {
    private SecondaryProbeEvent[] secondaryEvents;

    public DynamicSecondaryDurationEvent(int type) {
        super(type);
    }

    @Override
    public SecondaryProbeEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    @Override
    public BaseProbeEvent withSecondaryEvents(SecondaryProbeEvent[] events) {
        secondaryEvents = events;
        return this;
    }
}
