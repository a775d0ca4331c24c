package com.zendeno.agent.probe.collect;

class ContextRef {
    final PayloadCollector collector;

    ContextRef(PayloadCollector collector) {
        this.collector = collector;
    }
}
