/*
 * Routes a payload to the trackers registered under its description string. Nothing happens while
 * the registry is inactive or no tracker matches, and a shared array is walked skipping the slots
 * that were nulled on removal.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadTrackerRegistry extends TrackerRegistry {
    public void dispatchPayload (BasePayloadInfo info) {
        if (!isActive())
            return;

        Object tracker = trackersByKey.get(info.getDescription());
        if (tracker == null)
            return;

        if (tracker instanceof MetricTracker)
            ((MetricTracker)tracker).accumulate (info);
        else {
            MetricTracker[] trackers = ((MetricTracker[])tracker);
            for (MetricTracker t: trackers)
                if (t != null)
                    t.accumulate (info);
        }
    }
}
