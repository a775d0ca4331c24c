/*
 * Wraps a PayloadCollector reference in a separate object, fixed at construction.
 */
package com.zendeno.agent.probe.collect;

class CollectorLock {
    final PayloadCollector collector;

    CollectorLock(PayloadCollector collector) {
        this.collector = collector;
    }
}
