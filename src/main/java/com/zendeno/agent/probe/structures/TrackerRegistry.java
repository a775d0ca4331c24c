/*
 * Maps keys to the metric trackers that want data for them, and counts outstanding addTrackers
 * calls so that dispatch in subclasses returns early while nothing is tracked. A key holds one
 * tracker directly and switches to an array when a second tracker arrives. Removal nulls array
 * slots instead of shrinking the array, and later adds reuse those slots.
 */
package com.zendeno.agent.probe.structures;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TrackerRegistry {
    // values are either a single MetricTracker or a MetricTracker[] whose removed slots are null
    protected ConcurrentHashMap trackersByKey = new ConcurrentHashMap ();
    /**
     * Goes up once per addTrackers and down once per removeTrackers, whatever the number of keys;
     * clear resets it to 0.
     */
    private int activeDepth = 0;

    protected void addTracker (Object key, MetricTracker tracker) {
        Object obj = trackersByKey.get(key);

        if (obj == null)
            trackersByKey.put(key, tracker);
        else if (obj instanceof MetricTracker) {
            MetricTracker[] trackers = new MetricTracker[2];
            trackers[0] = (MetricTracker)obj;
            trackers[1] = tracker;
            trackersByKey.put(key, trackers);
        } else if (obj instanceof MetricTracker[]) {
            MetricTracker[] trackers = (MetricTracker[])obj;
            // A nulled slot is refilled first. Only when no slot is free does the array grow by
            // one, copied and put back under the key.
            for (int i = 0; i < trackers.length; i++)
                if (trackers[i] == null) {
                    trackers[i] = tracker;
                    return;
                }

            MetricTracker[] oldArray = (MetricTracker[])obj;
            trackers = new MetricTracker[oldArray.length+1];
            System.arraycopy(oldArray, 0, trackers, 0, oldArray.length);
            trackers[oldArray.length] = tracker;
            trackersByKey.put(key, trackers);
        }
    }

    protected void removeTracker (Object key, MetricTracker tracker) {
        Object obj = trackersByKey.get(key);

        // Identity comparison: a lone tracker is removed only if it is the same instance. An array
        // keeps its length even when all of its slots become null.
        if (obj == tracker) {
            trackersByKey.remove(key);
        } else if (obj instanceof MetricTracker[]) {
            MetricTracker[] trackers = (MetricTracker[])obj;

            for (int i = 0; i < trackers.length; i++)
                if (trackers[i] == tracker)
                    trackers[i] = null;
        }
    }

    public void addTrackers (String[] keys, MetricTracker tracker) {
        activeDepth++;
        for (String key: keys) {
            addTracker(key, tracker);
        }
    }

    public void removeTrackers (String[] keys, MetricTracker tracker) {
        activeDepth--;
        for (String key: keys) {
            removeTracker(key, tracker);
        }
    }

    public boolean isActive () {
        return activeDepth > 0;
    }

    public void clear () {
        activeDepth = 0;
        trackersByKey.clear();
    }
}
