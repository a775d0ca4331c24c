package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.LongTelemetryProbe;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cassandra probe: records each statement execution as payload and event and keeps the execution statistics for the
 * telemetries.
 */
public class CallStatsProbe extends AbstractCassandraProbe implements LongTelemetryProbe {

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

    protected CassandraPayload createContext(CassandraCallState parent, int type, String query) {
        CassandraPayload context = new CassandraPayload(contextImpl, type, query, metaData);
        parent.setPayload(context);
        return context;
    }

    protected void finishContext(CassandraCallState parent, CassandraPayload context) {
        BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(parent.threadManager, context, context.getOperationIndex(), null);
        event.withDescriptor(contextImpl, context.takeName());
        contextImpl.addEvent(event);
        contextImpl.addPayload(parent.threadManager, context);
        totalTime.addAndGet(context.getTime(4));
        executionCount.addAndGet(context.getCount());
    }
}
