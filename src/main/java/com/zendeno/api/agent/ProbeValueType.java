/*
 * Defines exactly three probe value types for Controller's probe tracking calls; the private
 * constructor allows no other instances, and toString returns each label, such as "Counts" for
 * COUNT.
 */
package com.zendeno.api.agent;

/**
 * Type of probe values
 */
public class ProbeValueType {

    /**
     * Time values
     */
    public static final ProbeValueType TIMES = new ProbeValueType("Times");

    /**
     * Call count values
     */
    public static final ProbeValueType COUNT = new ProbeValueType("Counts");

    /**
     * Throughput values
     */
    public static final ProbeValueType THROUGHPUT = new ProbeValueType("Throughput");

    private String description;

    private ProbeValueType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
