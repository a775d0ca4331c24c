/*
 * Adds lookup of a Descriptor by name to lookup by id.
 */
package com.zendeno.agent.probe;

public interface DescriptorTable extends DescriptorIdLookup {
    Descriptor getDescriptorByName(String name);
}
