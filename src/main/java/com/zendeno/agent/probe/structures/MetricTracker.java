/*
 * Collects per-interval sums for one tracked probe value and turns them into telemetry series.
 * Payloads or events add into the sums and counts through accumulate or accumulateEvent. flush
 * then appends one point per slot (an average for TIMES, the raw sum otherwise) and zeroes the
 * slot. write serializes the id, the optional tracking info, the sequence and the series, and the
 * DataInput constructor reads that same layout back.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetricTracker {
    /**
     * Static and unsynchronized, it feeds trackerId, so the first tracker built gets 1.
     */
    private static int instanceCount = 0;

    private int trackerId;
    private int sequence;
    private TrackingInfo info;
    private int[] sums, counts;
    private TelemetryTimes[] counters;
    private boolean written = false;

    public MetricTracker (TrackingInfo info, MetaDataImpl metaData) {
        trackerId = ++instanceCount;
        this.info = info;
        // Slot count: HOTSPOT with TIMES gets four slots (runnable, waiting, blocked and net I/O,
        // in the order accumulate fills them), any other HOTSPOT gets one, and anything else gets
        // one slot per custom type name.
        if (info.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (info.getValueType() == ProbeValueType.TIMES)
                sums = new int[4];
            else
                sums = new int[1];
        } else
            sums = new int[metaData.getCustomTypeNames().length];
        counts = new int[sums.length];
        counters = new TelemetryTimes[sums.length];
        for (int i = 0; i < counters.length; i++)
            counters[i] = new TelemetryTimes();
    }

    /**
     * Reads the layout that write produces. sums and counts are not restored here, only the id,
     * the info, the sequence and the series.
     */
    public MetricTracker (DataInput in, int ver) throws IOException {
        trackerId = in.readInt();
        info = new TrackingInfo();
        if (in.readBoolean())
            info.read(in, ver);
        sequence = in.readInt();
        counters = PayloadCollector.readTelemetries(in);
    }

    public synchronized void write (DataOutput out, boolean reset) throws IOException {
        out.writeInt(trackerId);
        // Tracking info is sent on every non-reset write but only on the first reset write. The
        // boolean written before it tells the reader whether info follows.
        if (!reset || !written) {
            written = true;
            out.writeBoolean(true);
            info.write (out);
        } else
            out.writeBoolean(false);
        out.writeInt(sequence);
        PayloadCollector.writeTelemetries (out, counters, reset);
        if (reset)
            sequence = 0;
    }

    public synchronized void accumulate (BasePayloadInfo info) {
        if (this.info.getValueType() == ProbeValueType.TIMES) {
            sums[0] += info.getRunnableMicro();
            counts[0] += info.getCount();
            sums[1] += info.getWaitingMicro();
            counts[1] += info.getCount();
            sums[2] += info.getBlockedMicro();
            counts[2] += info.getCount();
            sums[3] += info.getNetioMicro();
            counts[3] += info.getCount();
        } else
            sums[0] += info.getCount();
    }

    public synchronized void accumulateEvent (int type, BaseProbeEvent event) {
        if (info.getValueType() == ProbeValueType.TIMES) {
            // type indexes the slot directly, so it must be below sums.length.
            counts[type]++;
            sums[type] += event.getDuration();
        } else if (info.getValueType() == ProbeValueType.THROUGHPUT)
            sums[type] += event.getThroughput();
        else
            sums[type]++;
    }

    public synchronized void flush (int sequence) {
        // The sequence is taken only while the first series is empty, so it marks the first point
        // of the current batch. A reset write sets it back to 0.
        if (counters[0].size() == 0)
            this.sequence = sequence;
        for (int i = 0; i < sums.length; i++) {
            if (info.getValueType() == ProbeValueType.TIMES) {
                // TIMES stores the integer average, e.g. a sum of 900 over 4 counts adds 225. With
                // no counts it still adds 0, so every series gains exactly one point per flush.
                if (counts[i] > 0)
                    counters[i].add(sums[i]/counts[i]);
                else
                    counters[i].add(0);
                sums[i] = 0;
                counts[i] = 0;
            } else {
                counters[i].add(sums[i]);
                sums[i] = 0;
            }
        }
    }
}
