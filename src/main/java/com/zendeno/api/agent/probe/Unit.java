/*
 * Defines a fixed set of five metric units. The private constructor allows no other instances, and
 * toString returns each unit's name, such as "percent" for PERCENT.
 */
package com.zendeno.api.agent.probe;

/**
 * Units for metric values
 */
public class Unit {
    public static final Unit PLAIN = new Unit("plain");
    public static final Unit PER_SECOND = new Unit("per second");
    public static final Unit PERCENT = new Unit("percent");
    public static final Unit BYTES = new Unit("bytes");
    public static final Unit MICROSECONDS = new Unit("microseconds");

    private String name;

    private Unit(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
