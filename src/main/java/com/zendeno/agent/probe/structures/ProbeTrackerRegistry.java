/*
 * Routes a probe event from a control object to its trackers, passing the event's slot index on to
 * accumulateEvent.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

public class ProbeTrackerRegistry extends TrackerRegistry {
    public void dispatchEvent (ControlObject controlObject, int index, BaseProbeEvent event) {
        if (!isActive())
            return;

        Object trackerKey = keyOf(controlObject);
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

    /**
     * The default key is the tracking key's string form, which matches the String keys that
     * addTrackers stores. A null key means the event is untracked, and dispatchEvent drops it.
     */
    protected Object keyOf (ControlObject controlObject) {
        return controlObject.getTrackingKey() != null ? controlObject.getTrackingKey().toString() : null;
    }
}
