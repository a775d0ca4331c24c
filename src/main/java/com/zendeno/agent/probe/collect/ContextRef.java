package com.zendeno.agent.probe.collect;

class ContextRef {
    final PayloadCollector context;

    ContextRef(PayloadCollector context) {
        this.context = context;
    }
}
