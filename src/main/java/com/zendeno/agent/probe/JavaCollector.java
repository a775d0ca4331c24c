/*
 * Collector-wide state: transmitted call trees, telemetry times, a payload map and merger, a byte
 * buffer with its data stream, and the registry of probe contexts by name. The registry is
 * copy-on-write. Every change builds a new HashMap and publishes it, together with an array of its
 * values, through volatile fields. Readers of getProbeContext or allContexts therefore see a fully
 * built map rather than one being filled.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.util.common.collections.CallTreeCollection;
import com.zendeno.agent.util.common.collections.CallTreeSet;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JavaCollector {

    public CallTreeCollection transmittedProbeCallTrees = new CallTreeSet();

    public final TelemetryTimes telemetryTimes = new TelemetryTimes();

    public Map callTreePayloadMap;

    public PayloadMerger payloadMerger = new PayloadMerger();
    private volatile Map nameToProbeContext = new HashMap();
    /**
     * Array snapshot of the registry's values, rebuilt by setMap whenever the map is replaced.
     */
    public volatile ProbeInterceptorContext[] allContexts = new ProbeInterceptorContext[0];
    public volatile boolean interceptorMapComplete;
    public ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public DataOutputStream dos = new DataOutputStream(bos);
    public String tempFileName;

    public JavaCollector(Map callTreePayloadMap, boolean interceptorMapComplete) {
        this.callTreePayloadMap = callTreePayloadMap;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public Map getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    public void initProbes(Collection collection) {
        Map map = new HashMap();
        Iterator iterator = collection.iterator();

        while(iterator.hasNext()) {
            ProbeInterceptorContext context = (ProbeInterceptorContext)iterator.next();
            // When two contexts share a name, the later one in the collection wins.
            map.put(context.getName(), context);
        }

        this.setMap(map);
    }

    private void setMap(Map nameToProbeContext) {
        this.nameToProbeContext = nameToProbeContext;
        // The map is published before the array, so for a moment a reader can see the new map with
        // the previous array.
        this.allContexts = (ProbeInterceptorContext[])this.nameToProbeContext.values().toArray(new ProbeInterceptorContext[this.nameToProbeContext.size()]);
    }

    public void addProbeContext(ProbeInterceptorContext context) {
        // The live map is copied rather than mutated, so readers holding the previous map are
        // unaffected.
        HashMap map = new HashMap(this.nameToProbeContext);
        map.put(context.getName(), context);
        this.setMap(map);
    }

    public ProbeInterceptorContext getProbeContext(String name) {
        return (ProbeInterceptorContext)this.nameToProbeContext.get(name);
    }

    /**
     * Keeps only contexts whose collector is not annotate-first and also marks the interceptor map
     * as incomplete.
     */
    public void removeTriggerProbes() {
        this.interceptorMapComplete = false;
        HashMap map = new HashMap();
        // Works on a local copy of the snapshot, so a setMap during the loop does not change what
        // is iterated.
        ProbeInterceptorContext[] contexts = this.allContexts;
        int count = contexts.length;
        for(int index = 0; index < count; index++) {
            ProbeInterceptorContext context = contexts[index];
            if (!context.getCollector().isAnnotateFirst()) {
                map.put(context.getName(), context);
            }
        }

        this.setMap(map);
    }
}
