package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.LongTelemetryProbe;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MongoDB probe: records each operation as payload and event and keeps the operation statistics for the telemetries.
 */
public class MongoProbeImpl extends MongoProbe implements LongTelemetryProbe {

    private AtomicLong operationCount = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    public void collect(ProbeContext context, long[] statsData) {
        long operationCount = this.operationCount.getAndSet(0);
        long totalTime = this.totalTime.getAndSet(0);
        statsData[0] = operationCount;
        if (operationCount > 0) {
            statsData[1] = totalTime / operationCount;
        } else {
            statsData[1] = Long.MIN_VALUE;
        }
    }

    protected OperationPayload createPayload(MongoFieldAccessor accessor, Object query, StringBuilder buf, int opType) {
        String prefix = buf.toString();
        String name = describe(prefix, query, false);
        return startOperation(accessor, opType, name, keepPrimitive ? describe(prefix, query, true) : name);
    }

    protected OperationPayload createBulkPayload(List ops, MongoFieldAccessor accessor, StringBuilder buf) {
        String name = buf.append("insert").toString();
        int count = ops != null ? ops.size() : 0;
        String text = keepPrimitive ? name + " " + ops : name + " " + count + (count == 1 ? " document" : " documents");
        return startOperation(accessor, INSERT, name, text);
    }

    protected OperationPayload createNamedPayload(MongoFieldAccessor accessor, Object collName, String op, Object query, int mode, String text) {
        return startOperation(accessor, mode, text, keepPrimitive ? buildStatement(accessor, collName, op, query, mode, true) : text);
    }

    protected OperationPayload createWritePayload(Object result, MongoFieldAccessor accessor, StringBuilder buf) {
        String name = buf.toString();
        return startOperation(accessor, INSERT, name, keepPrimitive ? name + " " + result : name);
    }

    protected void releaseOperation(MongoFieldAccessor accessor, OperationPayload info) {
        BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(accessor.threadManager, info, info.getOpType(), null);
        event.withDescriptor(contextImpl, info.takeText());
        contextImpl.addEvent(event);
        contextImpl.addPayload(accessor.threadManager, info);
        totalTime.addAndGet(info.getTime(4));
        operationCount.addAndGet(info.getCount());
    }

    // the payload name masks the query values, the event text keeps them with keepPrimitive
    private String describe(String prefix, Object query, boolean withValues) {
        StringBuilder sb = new StringBuilder(prefix);
        appendValue(null, query, withValues, sb);
        return sb.toString();
    }

    private OperationPayload startOperation(MongoFieldAccessor accessor, int opType, String name, String text) {
        OperationPayload info = new OperationPayload(contextImpl, opType, name, text, metaData);
        accessor.setPayload(info);
        return info;
    }
}
