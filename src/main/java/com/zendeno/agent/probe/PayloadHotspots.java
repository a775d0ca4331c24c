/*
 * Per-thread builder of payload hotspot data, reached through getPayloadHotspots. addPayload and
 * addUnrecorded pull payloads from the named context's collector through a PayloadMerger. They
 * group those payloads into PayloadEntry objects keyed by descriptor id. getHotspotRootsBytes
 * serializes the roots of all entries followed by descriptors not sent before, and
 * getHotspotOrigins returns per-payload numbers for one id. The context is resolved on first use
 * and kept until reset. Each public method catches Throwable, prints it and returns null or
 * nothing.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class PayloadHotspots {

    /**
     * Each thread gets its own value, so one thread's entries and cached context are not shared
     * with another.
     */
    private static ThreadLocal payloadHotspots = new HotspotsThreadLocal();

    static PayloadHotspots getPayloadHotspots() {
        return (PayloadHotspots)payloadHotspots.get();
    }

    private DefinitionTable idToPayloadEntries = new DefinitionTable();
    private PayloadMerger payloadMerger = new PayloadMerger();
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);
    private ProbeInterceptorContext probeContext;

    /**
     * Merges the merger's unrecorded payloads for the given thread ids into the entries, creating
     * an entry the first time a descriptor id appears.
     */
    public void addUnrecorded(JavaCollector collector, String contextName, long[] threadIds) {
        try {
            checkProbeContext(collector, contextName);
            boolean secondaryPayloads;
            // If no context exists under the name, nothing is added and the call returns quietly.
            if (this.probeContext != null) {
                secondaryPayloads = this.probeContext.getMetaData().isSecondaryPayloads();
                Iterator iterator = this.payloadMerger.collectUnrecorded(this.probeContext.getCollector().getPayloads(), threadIds, secondaryPayloads).iterator();

                while(iterator.hasNext()) {
                    DeferredPayloadInfo info = (DeferredPayloadInfo)iterator.next();
                    Descriptor descriptor = info.getZendeNoDescriptor();
                    PayloadEntry entry = (PayloadEntry)this.idToPayloadEntries.get(descriptor.getId());
                    if (entry == null) {
                        entry = new PayloadEntry();
                        this.idToPayloadEntries.put(descriptor.getId(), entry);
                    }

                    entry.add(info, secondaryPayloads);
                }

                // The merger is cleared after each pass so its collected payloads do not carry
                // into the next collect.
                this.payloadMerger.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        try {
            // A fresh table replaces the old one, and the context is dropped so the next call
            // resolves it again by name.
            this.idToPayloadEntries = new DefinitionTable();
            this.probeContext = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects payloads twice: first for the given call tree ids, then for the same ids negated,
     * tagging that second set with call tree id -1. The caller's array is negated in place, e.g.
     * {5, 7} becomes {-5, -7}.
     */
    public void addPayload(JavaCollector collector, String contextName, long payloadLen, long[] callTreeIds) {
        try {
            checkProbeContext(collector, contextName);
            if (probeContext != null) {
                addPayload(payloadLen, callTreeIds, false);

                for (int i = 0; i < callTreeIds.length; i++) {
                    callTreeIds[i] = -callTreeIds[i];
                }

                addPayload(payloadLen, callTreeIds, true);
            }

        } catch (Throwable reason) {
            reason.printStackTrace();
        }

    }

    private void addPayload(long payloadLen, long[] callTreeIds, boolean negated) {
        boolean secondaryPayloads = this.probeContext.getMetaData().isSecondaryPayloads();
        Iterator iterator = this.payloadMerger.collect(this.probeContext.getCollector().getPayloads(), callTreeIds, secondaryPayloads).iterator();

        while(iterator.hasNext()) {
            BasePayloadInfo payloadInfo = (BasePayloadInfo)iterator.next();
            DeferredPayloadInfo info = (DeferredPayloadInfo)payloadInfo;
            // Every collected payload takes payloadLen as its value.
            info.setValue(payloadLen);
            if (negated) {
                payloadInfo.setCallTreeId(-1);
            }

            Descriptor descriptor = payloadInfo.getZendeNoDescriptor();
            PayloadEntry entry = (PayloadEntry)this.idToPayloadEntries.get(descriptor.getId());
            if (entry == null) {
                entry = new PayloadEntry();
                this.idToPayloadEntries.put(descriptor.getId(), entry);
            }

            entry.add(info, secondaryPayloads);
        }

        this.payloadMerger.clear();
    }

    private void checkProbeContext(JavaCollector collector, String contextName) {
        // Only the first name resolves a context; until reset, later calls with a different
        // contextName still use the cached one.
        if (this.probeContext == null) {
            this.probeContext = collector.getProbeContext(contextName);
        }

    }

    /**
     * Layout: the roots of every entry, then false, then each descriptor not yet active written
     * after true, then false. Collecting descriptors in a HashSet writes one shared by several
     * entries only once.
     */
    public byte[] getHotspotRootsBytes(int timeType) {
        try {
            // The buffer is reused, so earlier output is discarded before writing.
            this.bos.reset();
            HashSet descriptors = new HashSet();
            Iterator iterator = this.idToPayloadEntries.values().iterator();

            while(iterator.hasNext()) {
                PayloadEntry entry = (PayloadEntry)iterator.next();
                entry.writeRoots(this.dos, timeType, descriptors);
            }

            this.dos.writeBoolean(false);
            iterator = descriptors.iterator();

            // Descriptors that were not yet transmitted are written once and then marked
            while(iterator.hasNext()) {
                Descriptor descriptor = (Descriptor)iterator.next();
                if (!descriptor.isActive()) {
                    this.dos.writeBoolean(true);
                    descriptor.writeTo(this.dos);
                    descriptor.setActive(true);
                }
            }

            this.dos.writeBoolean(false);
            return this.bos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Row 0 holds each payload's value, row 1 its time for timeType, and row 2 its count, negated
     * for deferred payloads (a deferred count of 3 is stored as -3). Returns null for an unknown
     * id.
     */
    public long[][] getHotspotOrigins(int id, int timeType) {
        try {
            PayloadEntry entry = (PayloadEntry)this.idToPayloadEntries.get(id);
            if (entry != null) {
                List payloads = entry.payloads;
                long[][] origins = new long[3][payloads.size()];

                for(int i = 0; i < payloads.size(); ++i) {
                    DeferredPayloadInfo info = (DeferredPayloadInfo)payloads.get(i);
                    origins[0][i] = info.getValue();
                    origins[1][i] = info.getTime(timeType);
                    origins[2][i] = info.isDeferred()?-info.getCount():info.getCount();
                }

                return origins;
            } else {
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
