package com.zendeno.agent.probe.events;

/**
 * An event read from a snapshot that carries a duration only.
 */
public class DurationEvent extends BaseProbeEvent {
    private int controlObjectId;

    public DurationEvent(int type) {
        super(type);
    }

    @Override
    public int getControlObjectId() {
        return controlObjectId;
    }

    @Override
    public void setControlObjectId(int controlObjectId) {
        this.controlObjectId = controlObjectId;
    }
}
