/*
 * Gives each thread its own PayloadHotspots, created on the first get.
 */
package com.zendeno.agent.probe;

final class HotspotsThreadLocal extends ThreadLocal {
    protected PayloadHotspots createHotspots() {
        return new PayloadHotspots();
    }

    protected Object initialValue() {
        return createHotspots();
    }
}
