/*
 * Thread-local that gives each thread its own WeakHashMap the first time it calls get; createMap
 * can be overridden to supply another map.
 */
package com.zendeno.agent.probe.collect;

import java.util.Map;
import java.util.WeakHashMap;

class ContextLocalMap extends ThreadLocal {
    final ProbeInterceptorContext context;

    ContextLocalMap(ProbeInterceptorContext context) {
        this.context = context;
    }

    protected Map createMap() {
        return new WeakHashMap();
    }

    @Override
    protected Object initialValue() {
        return createMap();
    }
}
