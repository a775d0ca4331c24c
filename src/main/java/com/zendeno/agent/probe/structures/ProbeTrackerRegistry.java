package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

public class ProbeTrackerRegistry extends TrackerRegistry {
    public void dispatchEvent (ControlObject key, int index, BaseProbeEvent event) {
        if (!isActive())
            return;

        Object trackerKey = keyOf(key);
        if (trackerKey == null)
            return;

        Object tracker = trackersByKey.get(trackerKey);
        if (tracker == null)
            return;

        if (tracker instanceof MetricTracker)
            ((MetricTracker)tracker).accumulateEvent(index, event);
        else {
            MetricTracker[] trackers = ((MetricTracker[])tracker);
            for (MetricTracker t: trackers)
                if (t != null)
                    t.accumulateEvent(index, event);
        }
    }

    protected Object keyOf (ControlObject key) {
        return key.getTrackingKey() != null ? key.getTrackingKey().toString() : null;
    }
}
