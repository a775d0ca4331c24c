/*
 * Creates an open event for a newly seen object, named after its class. Stores the event's control
 * object in the probe's loaderRecords, keyed by that object, where the cache's expunge listener
 * later receives it.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.CreationInfoResolver;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.api.agent.probe.ProbeEvent;

class ClassLoadEventCreator implements CreationInfoResolver {
    final ClassLoadProbe probe;

    ClassLoadEventCreator(ClassLoadProbe probe) {
        this.probe = probe;
    }

    public ProbeEvent describeCreation(Object obj) {
        PrimaryProbeEvent event = (PrimaryProbeEvent)probe.contextImpl.createOpenEvent(obj.getClass().getName(), obj);
        probe.loaderRecords.put(obj, event.getControlObject());
        return event;
    }
}
