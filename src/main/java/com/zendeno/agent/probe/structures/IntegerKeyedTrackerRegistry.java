/*
 * Probe tracker registry whose map keys are Integers: the String keys given to addTrackers and
 * removeTrackers are parsed to Integer, and events are looked up by the control object's tracking
 * id instead of its tracking key.
 */
package com.zendeno.agent.probe.structures;

public class IntegerKeyedTrackerRegistry extends ProbeTrackerRegistry {
    @Override
    protected void addTracker (Object key, MetricTracker tracker) {
        super.addTracker(Integer.valueOf((String)key), tracker);
    }

    @Override
    protected void removeTracker (Object key, MetricTracker tracker) {
        super.removeTracker(Integer.valueOf((String)key), tracker);
    }

    @Override
    protected Object keyOf(ControlObject controlObject) {
        return controlObject.getTrackingId();
    }
}
