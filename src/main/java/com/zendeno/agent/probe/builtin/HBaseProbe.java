/*
 * Times HBase client calls and Hadoop map-reduce jobs and reports each one as a custom event, a
 * payload and telemetry. When recording and allowed to enter, a begin hook builds an
 * HBaseOperationInfo with a name and summary and parks it as the thread accessor's payload. The
 * end path, finishOperation or recordResult, takes it back with exit, computes its time, emits the
 * event and payload, and adds to two atomic counters. collect drains those counters into the
 * telemetry slots. Map-reduce jobs take two steps: rememberCall stores a PendingCall per job, and
 * reportMapReduce later uses it to describe the job.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.LongTelemetryProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HBaseProbe extends AbstractInterceptorProbe implements LongTelemetryProbe
{
    /**
     * Batch modes decoded by batchOperationName and batchType: 0 is a generic batch, 1 a multi-get
     * and 2 a multi-delete.
     */
    private static final int ACTION_0 = 0;
    private static final int ACTION_1 = 1;
    private static final int ACTION_2 = 2;
    private static final int ACTION_3 = 3;
    private static final int ACTION_4 = 4;
    private static final int ACTION_5 = 5;

    /**
     * Operation type codes passed to HBaseOperationInfo and the events. Each equals the position
     * of its name in customTypeNames in getMetaData; the sixth name, Aggregation, has no constant,
     * and beginAggregation passes 5 directly.
     */
    private static final int SCANNER_OPEN = 0;
    private static final int SCANNER_FETCH = 1;
    private static final int QUERY = 2;
    private static final int MODIFY = 3;
    private static final int MAP_REDUCE = 4;

    private static final int FLAG_0 = 0;
    private static final int FLAG_1 = 1;
    private static final int FLAG_2 = 2;

    /**
     * Mode values shared by operationName (0 to 4) and aggregationName (0 to 6). They match the
     * numeric suffixes of the query_ and aggregation_ labels in getInterceptionMethods.
     */
    private static final int MODE_0 = 0;
    private static final int MODE_1 = 1;
    private static final int MODE_2 = 2;
    private static final int MODE_3 = 3;
    private static final int MODE_4 = 4;
    private static final int MODE_5 = 5;
    private static final int MODE_6 = 6;

    /**
     * Gives each thread its own accessor, so reflection handles, name caches, batchPending and the
     * parked payload are per thread.
     */
    private ThreadLocal<HBaseAccessor> probeState = new HBaseStateLocal(this);
    /**
     * Shared by all threads, unlike probeState: rememberCall writes one entry per job, and
     * reportMapReduce reads it, possibly on another thread.
     */
    private Map<Object, PendingCall> pendingCalls = new com.zendeno.agent.util.collections.base.maps.MapBuilder().initialCapacity(16).weakKeys().makeMap();

    /**
     * Each finished operation adds to these counters, and each collect resets them.
     */
    private AtomicLong operationCount = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    public HBaseAccessor state()
    {
        return probeState.get();
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        // The type names are listed in the order of type codes 0 to 5. The two telemetry entries
        // are declared in the order of the two slots that collect fills.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("HBase").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames(new String[]{
            "Scanner open",
            "Scanner fetch",
            "Query",
            "Modify",
            "Map-reduce",
            "Aggregation",
        });
        metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 1.0F, "eo", true);
        metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1.0F, "at", true);
        return metaData;
    }

    /**
     * Swaps both counters to zero, reports the count in slot 0 and the mean time per operation in
     * slot 1. With no operations, slot 1 gets Long.MIN_VALUE instead of dividing by zero; for
     * example, 4 operations totalling 2000 give 4 and 500.
     */
    public void collect(ProbeContext context, long[] statsData)
    {
        long operationCount = this.operationCount.getAndSet(0);
        long totalTime = this.totalTime.getAndSet(0);
        statsData[0] = operationCount;
        if(operationCount > 0) {
            statsData[1] = totalTime / operationCount;
        } else {
            statsData[1] = Long.MIN_VALUE;
        }
    }

    /**
     * Each definition names a class, a method and its JVM descriptor. setEnterParameterIndices
     * picks which arguments are passed on at entry: for the aggregations, index 0 is the
     * table-name bytes and index 2 the Scan; for initTableMapperJob, 0, 1 and 5 are the table
     * string, the Scan and the Job. Label suffixes match the mode values the name switches decode,
     * so batch_2 on delete(List) matches DELETE for ACTION_2, and getRowOrBefore shares query_1
     * with get.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        final int access = 24832;

        return new InterceptionMethod[] {
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "flushCommits", "()V", access)
                .setLabel("put"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "mutateRow", "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", access)
                .setLabel("query_3"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "append", "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", access)
                .setLabel("query_4"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", access)
                .setLabel("query_0"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get", "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", access)
                .setLabel("query_1"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore", "([B[B)Lorg/apache/hadoop/hbase/client/Result;", access)
                .setLabel("query_1"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get", "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", access)
                .setEnterParameterIndices(0)
                .setLabel("batch_1"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete", "(Lorg/apache/hadoop/hbase/client/Delete;)V", access)
                .setLabel("query_2"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V", access)
                .setEnterParameterIndices(0)
                .setLabel("batch_2"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;)[Ljava/lang/Object;", access)
                .setEnterParameterIndices(0)
                .setLabel("batch_0"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;[Ljava/lang/Object;)V", access)
                .setEnterParameterIndices(0)
                .setLabel("batch_0"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.ScannerCallable", "call", "()Ljava/lang/Object;", 24576)
                .setLabel("scanner"),
            new InterceptionDefinition("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil", "initTableMapperJob", "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V", 6400)
                .setEnterParameterIndices(0, 1, 5)
                .setLabel("mapper"),
            new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z", access)
                .setLabel("mapReduceWait"),
            new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "submit", "()V", access)
                .setLabel("mapReduceWait"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_0"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_1"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_2"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_3"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_4"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_5"),
            new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", access)
                .setEnterParameterIndices(0, 2)
                .setLabel("aggregation_6"),
        };
    }

    /**
     * flushCommits is intercepted with only the table, so the operation count comes from the
     * table's write buffer, and a null or empty buffer records nothing. Otherwise the summary
     * reads like "[users] PUT 3 operations" and the type is MODIFY.
     */
    public void beginPut(Class aClass, Object table)
    {
        if(!contextImpl.isRecording()) return;

        HBaseAccessor state = state();
        @SuppressWarnings("unchecked") List<Object> writeBuffer = state.getWriteBuffer(table);
        if(writeBuffer != null && writeBuffer.size() > 0) {
            if(state.enter()) {
                // Set only after enter succeeds, so endPut never tries to finish a put that was
                // refused entry.
                state.batchPending = true;
                String tableString = prefixWithTable(state, table, "PUT");
                StringBuilder builder = describeBatch(tableString, writeBuffer);
                HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, MODIFY, tableString, builder.toString(), metaData);
                ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
                state.payload = operationInfo;
            }
        }
    }

    /**
     * Checks no recording state, so a put begun while recording is still exited. batchPending
     * stays true when finishOperation finds nothing to take back.
     */
    public void endPut(Class aClass)
    {
        HBaseAccessor state = state();
        if(state.batchPending) {
            if(finishOperation(state)) {
                state.batchPending = false;
            }
        }
    }

    /**
     * Handles single-row calls, where the mode gives both the name and the type. For example, mode
     * 1 on table users gives summary "[users] GET" with type QUERY.
     */
    public void beginOperation(int mode, Class aClass, Object table)
    {
        if(!contextImpl.isRecording()) return;

        HBaseAccessor state = state();
        if(state.enter()) {
            String operationName = operationName(mode);
            String tableString = prefixWithTable(state, table, operationName);
            HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, operationType(mode), tableString, tableString, metaData);
            ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
            state.payload = operationInfo;
        }
    }

    /**
     * Passes null so finishOperation fetches the thread's accessor itself.
     */
    public void endOperation(int mode, Class aClass)
    {
        finishOperation(null);
    }

    /**
     * Like beginOperation, but for list-based calls, where the summary adds the list size. For
     * example, mode 2 with three deletes gives "[users] DELETE 3 operations" of type MODIFY.
     */
    public void beginBatch(int mode, Class aClass, Object table, List operations)
    {
        if(!contextImpl.isRecording()) return;

        HBaseAccessor state = state();
        if(state.enter()) {
            String operationName = batchOperationName(mode);
            String tableString = prefixWithTable(state, table, operationName);
            StringBuilder builder = describeBatch(tableString, operations);
            HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, batchType(mode), tableString, builder.toString(), metaData);
            ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
            state.payload = operationInfo;
        }
    }

    public void endBatch(int mode, Class aClass)
    {
        finishOperation(null);
    }

    /**
     * A call on a ScannerCallable already present in the description cache is treated as a fetch;
     * the first call is treated as an open.
     */
    public void beginScan(Class aClass, Object scannerCallable)
    {
        if(!contextImpl.isRecording()) return;

        HBaseAccessor state = state();
        if(state.enter()) {
            Map scannerDescriptions = state.getScannerDescriptions();
            String description = (String) scannerDescriptions.get(scannerCallable);
            String descriptionUpdate;
            int type;
            // On the first call, "[table] range" is built, cached and used as the open's summary.
            // Later calls reuse the cached text as the name with an empty summary, which
            // recordResult replaces with a row count.
            if(description == null) {
                type = SCANNER_OPEN;
                description = describeTable(state, scannerCallable);
                scannerDescriptions.put(scannerCallable, description);
                descriptionUpdate = description;
            } else {
                type = SCANNER_FETCH;
                descriptionUpdate = "";
            }

            HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, type, description, descriptionUpdate, metaData);
            ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
            state.payload = operationInfo;
        }
    }

    /**
     * Closes a scan call using the array it returned, whose length serves as the row count. exit
     * runs before the recording check, so the parked payload is taken back even when recording has
     * stopped.
     */
    public void recordResult(Object array, Class aClass)
    {
        HBaseAccessor state = state();
        HBaseOperationInfo operationInfo = (HBaseOperationInfo) state.exit(this);
        if(operationInfo == null || !contextImpl.isRecording()) return;

        operationInfo.calculateTime(contextImpl);
        int operationType = operationInfo.getOperationType();

        BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(state.threadManager, operationInfo, operationType, null);
        String summary = operationInfo.takeSummary();
        // A null result counts as zero rows.
        int length = array != null ? ((Object[])array).length : 0;
        // scanner fetches are only reported when they returned rows
        if(operationType == SCANNER_FETCH) {
            if(length == 0) return;

            // For example, 1 gives "1 row" and 3 gives "3 rows"; an open keeps the summary built
            // in beginScan.
            String suffix = length == 1 ? "" : "s";
            summary = length + " row" + suffix;
        }

        event.withDescriptor(contextImpl, summary);
        contextImpl.addEvent(event);
        contextImpl.addPayload(state.threadManager, operationInfo);

        totalTime.addAndGet(operationInfo.getTime(4));
        operationCount.addAndGet(operationInfo.getCount());
    }

    /**
     * Runs whatever the recording state and outside enter and exit. It only records the label and
     * a scan-range text such as "TIME_RANGE, FILTER PrefixFilter" for the job, replacing any
     * earlier entry for that job.
     */
    public void rememberCall(Class aClass, Object id, String label, Object scan, Object job)
    {
        StringBuilder builder = new StringBuilder();
        HBaseAccessor state = state();
        describeScanRange(state, scan, builder);
        String description = builder.toString();
        pendingCalls.put(job, new PendingCall(this, label, description));
    }

    /**
     * Builds a description only if rememberCall saw this job. The entry is not removed, so each
     * later call for the same job finds it again.
     */
    public void reportMapReduce(Class aClass, Object job)
    {
        if(!contextImpl.isRecording()) return;

        PendingCall pendingCall = pendingCalls.get(job);
        if(pendingCall == null) return;

        HBaseAccessor state = state();
        if(state.enter()) {
            StringBuilder builder = new StringBuilder();

            String operationName = pendingCall.label;
            // The text so far is "[label] "; mapper and reducer names follow, then the stored scan
            // range, e.g. "[label] MAPPER 'CountMapper' ALL_ROWS".
            appendBracketed(operationName, builder);

            Class mapperClass = state.getMapperClass(job);
            Class reducerClass = state.getReducerClass(job);

            if(mapperClass != null) {
                String mapperName = mapperClass.getSimpleName();
                builder.append("MAPPER '");
                builder.append(mapperName);
                builder.append("' ");
            }
            if(reducerClass != null) {
                String reducerClassName = reducerClass.getName();
                // The plain Reducer base class is skipped, so only a subclass is named.
                if(!reducerClassName.equals("org.apache.hadoop.mapreduce.Reducer")) {
                    String reducerName = reducerClass.getSimpleName();
                    builder.append("REDUCER '");
                    builder.append(reducerName);
                    builder.append("' ");
                }
            }

            builder.append(pendingCall.description);

            String description = builder.toString();
            // Name and summary are the same text, and the type is MAP_REDUCE.
            HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, MAP_REDUCE, description, description, metaData);
            ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
            state.payload = operationInfo;
        }
    }

    /**
     * Unlike recordResult, keeps the summary as set in beginScan, so a fetch ended here carries an
     * empty summary.
     */
    public void endScan(Class aClass)
    {
        finishOperation(null);
    }

    /**
     * The table arrives as the raw byte[] first argument of the AggregationClient call, and 5 is
     * the Aggregation entry in customTypeNames. For example, mode 3 on table users gives "[users]
     * SUM".
     */
    public void beginAggregation(int mode, Class aClass, Object opAdapter, Object tableName, Object scan)
    {
        if(!contextImpl.isRecording()) return;

        HBaseAccessor state = state();
        if(state.enter()) {
            String aggregationType = aggregationName(mode);
            String description = formatAggregation((byte[]) tableName, aggregationType);
            HBaseOperationInfo operationInfo = new HBaseOperationInfo(contextImpl, 5, description, description, metaData);
            ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
            state.payload = operationInfo;
        }
    }

    public void endAggregation(int mode, Class aClass)
    {
        finishOperation(null);
    }

    /**
     * Shared end path. It returns false only when exit yields no payload. If recording stopped in
     * between, the payload is dropped but true is still returned, so endPut clears its flag.
     */
    private boolean finishOperation(HBaseAccessor state)
    {
        if(state == null)
            state = state();

        HBaseOperationInfo operationInfo = (HBaseOperationInfo) state.exit(this);
        if(operationInfo == null) return false;
        if(!contextImpl.isRecording()) return true;

        operationInfo.calculateTime(contextImpl);
        BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(operationInfo, operationInfo.getOperationType(), null);
        event.withDescriptor(contextImpl, operationInfo.takeSummary());
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(operationInfo);
        totalTime.addAndGet(operationInfo.getTime(4));
        operationCount.addAndGet(operationInfo.getCount());
        return true;
    }

    /**
     * Produces "[table] " followed by the scan range, e.g. "[users] START_ROW, STOP_ROW"; a null
     * table name shows as <unknown>.
     */
    private String describeTable(HBaseAccessor state, Object scannerCallable)
    {
        byte[] tableNameBytes = state.getTableNameValue(scannerCallable);
        Object scan = state.getScan(scannerCallable);
        String tableName = decodeUtf8(tableNameBytes);
        StringBuilder builder = new StringBuilder();
        appendBracketed(tableName, builder);
        describeScanRange(state, scan, builder);
        return builder.toString();
    }

    private void appendBracketed(String tableName, StringBuilder builder)
    {
        builder.append("[").append(tableName).append("] ");
    }

    /**
     * Lists only which constraints a Scan has, never their values, joined by ", ". The range 0 to
     * Long.MAX_VALUE is not reported, so only a narrowed time range adds TIME_RANGE. Zero-length
     * row keys are skipped, and with nothing set the text is ALL_ROWS. The whole builder text is
     * returned, but callers read the builder instead.
     */
    private String describeScanRange(HBaseAccessor state, Object scan, StringBuilder builder)
    {
        boolean notFirst = false;

        Object timeRange = state.getTimeRange(scan);
        Long minStamp = state.getMinStamp(timeRange);
        Long maxStamp = state.getMaxStamp(timeRange);
        // FLAG_0 is 0 here. Both Longs are unboxed for the comparisons, so the null checks must
        // come first.
        if(minStamp != null && maxStamp != null && (minStamp != FLAG_0 || maxStamp != Long.MAX_VALUE)) {
            appendSeparator(notFirst, builder);
            builder.append("TIME_RANGE");
            notFirst = true;
        }

        byte[] startRow = state.getStartRow(scan);
        if(startRow != null && startRow.length > 0) {
            appendSeparator(notFirst, builder);
            builder.append("START_ROW");
            notFirst = true;
        }

        byte[] stopRow = state.getStopRow(scan);
        if(stopRow != null && stopRow.length > 0) {
            appendSeparator(notFirst, builder);
            builder.append("STOP_ROW");
            notFirst = true;
        }

        Object filter = state.getFilter(scan);
        if(filter != null) {
            appendSeparator(notFirst, builder);
            builder.append("FILTER ");
            describeFilter(state, filter, builder);
            notFirst = true;
        }

        if(!notFirst) {
            builder.append("ALL_ROWS");
        }

        return builder.toString();
    }

    private void appendSeparator(boolean appendSeparator, StringBuilder builder)
    {
        if(appendSeparator) {
            builder.append(", ");
        }
    }

    /**
     * Works recursively. A FilterList becomes its members in parentheses, joined by AND for
     * MUST_PASS_ALL and OR otherwise; the two wrapper filters become Name {inner}; anything else
     * becomes its simple class name. For example, a MUST_PASS_ONE list of PrefixFilter and a
     * SkipFilter around ValueFilter gives "(PrefixFilter OR SkipFilter {ValueFilter})".
     */
    private void describeFilter(HBaseAccessor state, Object filter, StringBuilder builder)
    {
        Class filterClass = filter.getClass();
        String filterClassName = filterClass.getName();

        if(filterClassName.equals("org.apache.hadoop.hbase.filter.FilterList")) {
            Object filterListOperator = state.getOperator(filter);
            List filtersList = state.getFilters(filter);
            if(filtersList != null) {
                builder.append('(');
                boolean first = true;
                Iterator iterator = filtersList.iterator();
                while(iterator.hasNext()) {
                    Object listFilter = iterator.next();
                    // Null members are skipped before the first flag is consulted, so they add no
                    // separator.
                    if(listFilter == null) continue;

                    if(first) {
                        first = false;
                    } else {
                        // The operator is held only as an Object, so it is compared by its text.
                        if(filterListOperator.toString().equals("MUST_PASS_ALL")) {
                            builder.append(" AND ");
                        } else {
                            builder.append(" OR ");
                        }
                    }

                    describeFilter(state, listFilter, builder);
                }
                builder.append(')');
            }
        } else if(filterClassName.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
            Object whileMatchFilter = state.getWhileMatchFilter(filter);
            describeWrappedFilter(state, filterClass, whileMatchFilter, builder);
        } else if(filterClassName.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
            Object skipFilter = state.getSkipFilter(filter);
            describeWrappedFilter(state, filterClass, skipFilter, builder);
        } else {
            String simpleFilterName = filterClass.getSimpleName();
            builder.append(simpleFilterName);
        }
    }

    /**
     * A null inner filter appends nothing, not even the wrapper's name.
     */
    private void describeWrappedFilter(HBaseAccessor state, Class filterClass, Object inner, StringBuilder builder)
    {
        if(inner != null) {
            String simpleName = filterClass.getSimpleName();
            builder.append(simpleName).append(" {");
            describeFilter(state, inner, builder);
            builder.append('}');
        }
    }

    /**
     * For example, table users and "GET" give "[users] GET".
     */
    private String prefixWithTable(HBaseAccessor state, Object table, String description)
    {
        String tableString = tableNameOf(state, table);
        return "[" + tableString + "] " + description;
    }

    private String formatAggregation(byte[] tableNameBytes, String aggregationName)
    {
        String tableName = decodeUtf8(tableNameBytes);
        return "[" + tableName + "] " + aggregationName;
    }

    private String operationName(int mode)
    {
        switch(mode) {
            case MODE_0:
                return "EXISTS";
            case MODE_1:
                return "GET";
            case MODE_2:
                return "DELETE";
            case MODE_3:
                return "MUTATE";
            case MODE_4:
                return "APPEND";
            default:
                return "<unknown>";
        }
    }

    /**
     * Modes 0, 1 and any unknown mode give QUERY; 2 to 4 give MODIFY.
     */
    private int operationType(int mode)
    {
        switch(mode) {
            default:
            case MODE_0:
            case MODE_1:
                return QUERY;
            case MODE_2:
            case MODE_3:
            case MODE_4:
                return MODIFY;
        }
    }

    /**
     * GET and DELETE reuse operationName, so batch and single calls use the same wording.
     */
    private String batchOperationName(int mode)
    {
        switch(mode) {
            case ACTION_0:
                return "BATCH";
            case ACTION_1:
                return operationName(MODE_1);
            case ACTION_2:
                return operationName(MODE_2);
            default:
                return "<unknown>";
        }
    }

    /**
     * Only the multi-get is a QUERY; generic batches, multi-deletes and unknown modes count as
     * MODIFY.
     */
    private int batchType(int mode)
    {
        switch(mode) {
            case ACTION_0:
            case ACTION_2:
            default:
                return MODIFY;
            case ACTION_1:
                return QUERY;
        }
    }

    private String aggregationName(int mode)
    {
        switch(mode) {
            case MODE_0:
                return "MAX";
            case MODE_1:
                return "MIN";
            case MODE_2:
                return "ROW_COUNT";
            case MODE_3:
                return "SUM";
            case MODE_4:
                return "AVG";
            case MODE_5:
                return "STD";
            case MODE_6:
                return "MEDIAN";
            default:
                return "<unknown>";
        }
    }

    /**
     * Appends the list size to the table string, using the singular for anything but more than
     * one, e.g. "[t] PUT 1 operation" and "[t] PUT 2 operations".
     */
    private StringBuilder describeBatch(String tableString, List writeBuffer)
    {
        StringBuilder builder = new StringBuilder(tableString);
        int operations = writeBuffer.size();
        builder.append(' ');
        builder.append(operations);
        if(operations > 1) {
            builder.append(" operations");
        } else {
            builder.append(" operation");
        }
        return builder;
    }

    /**
     * Caches per table in the thread's map, including the "<unknown>" text for a null name, so
     * reflection and decoding happen once per table per thread.
     */
    private String tableNameOf(HBaseAccessor state, Object table)
    {
        Map tableNames = state.getTableNames();
        String tableString = (String) tableNames.get(table);
        if(tableString == null) {
            byte[] tableName = state.getTableName(table);
            tableString = decodeUtf8(tableName);
            tableNames.put(table, tableString);
        }
        return tableString;
    }

    /**
     * Null gives "<unknown>". Every Java platform must support UTF-8, so the "<error>" branch only
     * satisfies the checked exception.
     */
    private String decodeUtf8(byte[] bytes)
    {
        String string;
        if(bytes != null) {
            try {
                string = new String(bytes, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                string = "<error>";
            }
        } else {
            string = "<unknown>";
        }
        return string;
    }
}
