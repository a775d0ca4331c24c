package com.zendeno.agent.probe.events;

/**
 * A duration event read from a snapshot that carries the events of its secondary payloads.
 */
public class SecondaryDurationEvent extends DurationEvent {
    private SecondaryProbeEvent[] secondaryEvents;

    public SecondaryDurationEvent(int type) {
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
