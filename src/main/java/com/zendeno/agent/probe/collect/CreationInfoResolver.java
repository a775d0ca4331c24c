/*
 * Contract for turning an object into a ProbeEvent that describes its creation.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.api.agent.probe.ProbeEvent;

public interface CreationInfoResolver {
    ProbeEvent describeCreation(Object object);
}
