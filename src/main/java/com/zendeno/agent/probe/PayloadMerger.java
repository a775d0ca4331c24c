/*
 * Turns the payloads stored in one or more ring buffers into summaries, optionally filtered by
 * call tree or thread. Results collect in one HashMap whose keys and values are the same summary
 * objects, so an equal summary already there absorbs a new one by merge. Every public method
 * clears and reuses that map or the reusable list. A returned collection is that list or the map's
 * key view, so the next call on the same merger overwrites it.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.AggregatedPayloadInfo;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;
import com.zendeno.agent.probe.payload.PayloadSummary;
import com.zendeno.agent.probe.structures.PayloadRingBuffer;
import com.zendeno.agent.util.collections.primitive.IdArrayFilter;
import com.zendeno.agent.util.collections.primitive.IdFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Combines payload from a set of rings.
 */
class PayloadMerger {
    private HashMap aggregated = new HashMap();
    private ArrayList reusableList = new ArrayList();

    public Collection select(Map rings, int ringIds[]) {
        // With only one ring, payloads are returned as they are, neither copied nor merged.
        if (ringIds.length == 1) {
            // Simple case. Only one ring.
            reusableList.clear();
            PayloadRingBuffer ring = (PayloadRingBuffer) rings.get(ringIds[0]);

            if (ring != null) {
                BasePayloadInfo payloads[] = ring.payloads;
                if (payloads != null)  {
                    // The two loops visit indexes 0 to capacity-1, then capacity to the end, so
                    // together they cover every slot once. Null and zero-count slots are skipped.
                    for (int i = 0; i < payloads.length && i < ring.capacity; i++) {
                        BasePayloadInfo payload = payloads[i];
                        if (payload != null && payload.getCount() > 0) {
                            reusableList.add(payload);
                        }
                    }
                    for (int i = ring.capacity; i < payloads.length; i++) {
                        BasePayloadInfo payload = payloads[i];
                        if (payload != null && payload.getCount() > 0) {
                            reusableList.add(payload);
                        }
                    }
                }
            }
            return reusableList;
        }

        aggregated.clear();

        for (int ringId : ringIds) {
            PayloadRingBuffer ring = (PayloadRingBuffer) rings.get(ringId);
            if (ring != null) {
                BasePayloadInfo payloads[] = ring.payloads;

                if (payloads != null) {
                    for (int i = 0; i < payloads.length && i < ring.capacity; i++) {
                        BasePayloadInfo payload = payloads[i];
                        if (payload != null && payload.getCount() > 0) {
                            // Type 0 turns off the type check, and passing false for inheritance
                            // builds plain PayloadSummary instances.
                            accumulate(0, payload, false, false);
                        }
                    }
                    for (int i = ring.capacity; i < payloads.length; i++) {
                        BasePayloadInfo payload = payloads[i];
                        if (payload != null && payload.getCount() > 0) {
                            accumulate(0, payload, false, false);
                        }
                    }
                }
            }
        }

        return aggregated.keySet();
    }

    private void accumulate(int type, BasePayloadInfo rawPayload, boolean inheritTimesAndCallTreeId, boolean callTreeAggregation) {
        // Callers in this class pass either 0 or the payload's own type, so this check never drops
        // a payload.
        if (type == 0 || rawPayload.getType() == type) {
            PayloadSummary summary = createPayload(rawPayload, inheritTimesAndCallTreeId, callTreeAggregation);
            // The new summary serves as the lookup key. When an equal one exists, the new one is
            // merged into it and then discarded.
            PayloadSummary existingSummary = (PayloadSummary) aggregated.get(summary);

            if (existingSummary != null) {
                existingSummary.merge(summary);
            } else {
                aggregated.put(summary, summary);
            }
        }
    }

    private PayloadSummary createPayload(BasePayloadInfo payload, boolean inheritTimesAndCallTreeId, boolean callTreeAggregation) {
        // With inheritance requested, callTreeAggregation chooses AggregatedPayloadInfo over
        // DeferredPayloadInfo; otherwise a plain PayloadSummary is built.
        if (inheritTimesAndCallTreeId) {
            if (callTreeAggregation) {
                return new AggregatedPayloadInfo(payload);
            }
            else {
                return new DeferredPayloadInfo(payload);
            }
        }
        else {
            return new PayloadSummary(payload);
        }
    }

    public void clear() {
        aggregated.clear();
        reusableList.clear();
    }

    public Collection collect(Collection rawPayloads, long callTreeIds[],
                                       boolean callTreeAggregation) {
        // Filter by call tree.
        aggregated.clear();
        IdFilter callTreeFilter = new IdArrayFilter(callTreeIds);

        for (Iterator iterator = rawPayloads.iterator(); iterator.hasNext(); ) {
            BasePayloadInfo payload = (BasePayloadInfo) iterator.next();
            // Only payloads whose call tree id is in callTreeIds are accumulated; the rest are
            // dropped.
            if (callTreeFilter.contains(payload.getCallTreeId())) {
                accumulate(payload.getType(), payload, true, callTreeAggregation);
            }
        }

        return aggregated.keySet();
    }

    public Collection collectUnrecorded(Collection rawPayloads, long threadIds[],
                                     boolean callTreeAggregation) {
        aggregated.clear();
        IdFilter threadIdFilter = null;

        // A null threadIds array lets every thread pass.
        if (threadIds != null) {
            threadIdFilter = new IdArrayFilter(threadIds);
        }

        for (Iterator iterator = rawPayloads.iterator(); iterator.hasNext(); ) {
            BasePayloadInfo payload = (BasePayloadInfo) iterator.next();

            // Payloads with a non-zero call tree id are always dropped here, whatever their
            // thread.
            if (payload.getCallTreeId() == 0) {
                // Keep it if there is no thread filter or its thread passes the filter.
                if (threadIdFilter == null || threadIdFilter.contains(payload.getThreadManagerId())) {
                    accumulate(payload.getType(), payload, true, callTreeAggregation);
                }
            }
        }

        return aggregated.keySet();
    }
}
