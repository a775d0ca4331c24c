package com.zendeno.api.agent.probe;

/**
 * An event that a probe records.
 */
public interface ProbeEvent {

    ProbeEvent additionalData(Object[] data);

    int getControlObjectId();
}
