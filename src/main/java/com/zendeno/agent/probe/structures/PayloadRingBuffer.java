/*
 * Keeps the newest payloads up to capacity and folds evicted ones into per-type "[Earlier calls]"
 * summaries. The first capacity slots form a ring indexed by count modulo capacity, and the slots
 * from capacity onward hold the summaries. count keeps rising past capacity, so it totals every
 * payload ever added.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.Map;

public class PayloadRingBuffer {
    public BasePayloadInfo[] payloads = new BasePayloadInfo[5];
    public int count;
    public int capacity;

    public PayloadRingBuffer(int capacity) {
        this.capacity = capacity;
    }

    public PayloadRingBuffer(BasePayloadInfo payload, int capacity, Map payloadsLookup) {
        this(capacity);
        addPayload(payload, payloadsLookup);
    }

    public void addPayload(BasePayloadInfo payload, Map payloadsLookup) {
        BasePayloadInfo toBeRemoved = null;

        // Once full, the new payload overwrites slot count % capacity, the oldest one: with
        // capacity 3, the add at count 3 replaces slot 0 and the add at count 4 replaces slot 1.
        // The evicted payload also leaves the lookup map when one is given.
        if (count >= capacity) {
            int remove = count % capacity;
            toBeRemoved = payloads[remove];
            payloads[remove] = payload;
            if (payloadsLookup != null) {
                payloadsLookup.remove(toBeRemoved);
            }
            mergePayload(toBeRemoved);
        } else {
            // Doubles the array but never past capacity + 2; with capacity 10 it grows from 5 to
            // 10. An unbounded capacity only doubles, because capacity + 2 would overflow.
            if (payloads.length < count + 1) {
                // increase payloads array size
                growPayloads(capacity == Integer.MAX_VALUE ? payloads.length * 2 : Math.min(payloads.length * 2, capacity + 2));
            }
            payloads[count] = payload;
        }

        count++;
    }

    private void growPayloads(int newSize) {
        BasePayloadInfo[] newPayloads = new BasePayloadInfo[newSize];
        System.arraycopy(payloads, 0, newPayloads, 0, payloads.length);
        payloads = newPayloads;
    }

    public void mergePayload(BasePayloadInfo source) {
        BasePayloadInfo mergeTarget = null;
        // Makes sure the summary region starting at index capacity exists before it is searched.
        if (payloads.length < capacity + 2) {
            growPayloads(capacity + 2);
        }

        // Reuses the first summary slot of the same type, or creates one in the first empty slot;
        // since slots fill in order, an empty slot means no later slot holds this type.
        for (int i = capacity; i < payloads.length && mergeTarget == null; i++) {
            BasePayloadInfo payload = payloads[i];
            if (payload == null) {
                mergeTarget = new EarlierCallsPayload(source.getType());
                mergeTarget.setCallTreeId(source.getCallTreeId());
                payloads[i] = mergeTarget;
            } else if (payload.getType() == source.getType()) {
                mergeTarget = payload;
            }
        }

        // Every summary slot holds another type, so the array grows by one and its new last slot
        // takes the summary.
        if (mergeTarget == null) {
            growPayloads(payloads.length + 1);
            mergeTarget = new EarlierCallsPayload(source.getType());
            mergeTarget.setCallTreeId(source.getCallTreeId());
            payloads[payloads.length - 1] = mergeTarget;
        }

        mergeTarget.merge(source);
    }

}
