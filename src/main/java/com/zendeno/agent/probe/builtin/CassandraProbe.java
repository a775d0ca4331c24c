package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.LongTelemetryProbe;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cassandra probe: records each statement execution as payload and event and keeps the execution statistics for the
 * telemetries.
 */
public class CassandraProbe extends AbstractCassandraProbe implements LongTelemetryProbe {

    private AtomicLong executionCount = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    public void collect(ProbeContext context, long[] statsData) {
        long executionCount = this.executionCount.getAndSet(0);
        long totalTime = this.totalTime.getAndSet(0);
        statsData[0] = executionCount;
        if (executionCount > 0) {
            statsData[1] = totalTime / executionCount;
        } else {
            statsData[1] = Long.MIN_VALUE;
        }
    }

    protected CassandraPayload createPayload(CassandraCallState parent, int type, String query) {
        CassandraPayload payload = new CassandraPayload(contextImpl, type, query, metaData);
        parent.setPayload(payload);
        return payload;
    }

    protected void finishPayload(CassandraCallState parent, CassandraPayload payload) {
        BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(parent.threadManager, payload, payload.getOperationIndex(), null);
        event.withDescriptor(contextImpl, payload.takeName());
        contextImpl.addEvent(event);
        contextImpl.addPayload(parent.threadManager, payload);
        totalTime.addAndGet(payload.getTime(4));
        executionCount.addAndGet(payload.getCount());
    }
}
