package com.zendeno.api.agent;

/**
 * Type of control objects
 */
public class ProbeObjectType {

    /**
     * Control object identified by ID.
     */
    public static final ProbeObjectType CONTROL_OBJECT_FROM_ID = new ProbeObjectType("control object from id");

    /**
     * Control object identified by description.
     */
    public static final ProbeObjectType CONTROL_OBJECT_FROM_DESCRIPTION = new ProbeObjectType("control object from description");

    /**
     * Probe hotspots are tracked.
     */
    public static final ProbeObjectType HOTSPOT = new ProbeObjectType("hotspot");

    private String description;

    private ProbeObjectType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
