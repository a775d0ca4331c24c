/*
 * ThreadLocal whose per-thread value is a new ConcurrentHashMap. Each map is recorded through a
 * weak reference in ProbeHandler.duplicateMaps when the thread first reads the value.
 */
package com.zendeno.agent.probe;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

// support class for creating ConcurrentHashMaps in duplicate maps.
final class WeakMapThreadLocal extends ThreadLocal {
    protected ConcurrentHashMap createMap() {
        // Locks the shared list because many threads may create their maps at the same time. The
        // weak reference keeps the list from holding a map that nothing else references.
        synchronized (ProbeHandler.duplicateMaps) {
            ConcurrentHashMap result = new ConcurrentHashMap();
            ProbeHandler.duplicateMaps.add(new WeakReference(result));
            return result;
        }
    }

    protected Object initialValue() {
        return createMap();
    }
}
