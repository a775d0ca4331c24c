/*
 * Declares lookup of a Descriptor by its integer id.
 */
package com.zendeno.agent.probe;

public interface DescriptorIdLookup {
    Descriptor getDescriptorById(int id);
}
