/*
 * Fallback resolver that ignores any real creation data and opens a named event for the object
 * with a fixed placeholder name, through the collector's context.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.api.agent.probe.ProbeEvent;

class DefaultCreationInfo implements CreationInfoResolver {
    final PayloadCollector collector;

    DefaultCreationInfo(PayloadCollector collector) {
        this.collector = collector;
    }

    public ProbeEvent describeCreation(Object object) {
        return collector.context.createOpenEvent("<no creation info available>", object);
    }
}
