/*
 * Holds the tracking ids that the native side last handed over through Agent.setTracking.
 */
package com.zendeno.agent.probe.tracking;

import java.util.List;

public class ProbeTrackingRegistry {

    private static volatile List<Integer> trackingIds;

    public static void setTrackingIds(List<Integer> trackingIds) {
        ProbeTrackingRegistry.trackingIds = trackingIds;
    }

    private ProbeTrackingRegistry() {
    }
}
