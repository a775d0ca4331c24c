/*
 * Gives the HBase probe per-thread reflective access to HBase and Hadoop client objects, which it
 * handles only as Object. Each getter resolves a method or field by name on the runtime class of
 * its argument, stores the handle back in its own field, and then invokes or reads it; every
 * handle starts as the inherited unresolved marker. Two weak-keyed caches, created on first use,
 * hold scanner descriptions and decoded table names. batchPending carries the put state from
 * beginPut to endPut. Reached through the probe's ThreadLocal, one instance serves one thread, so
 * its caches and flag are not shared.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeCallState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class HBaseAccessor extends ProbeCallState
{
    /**
     * Keyed by ScannerCallable, with the description built on the first call as the value; an
     * entry being present marks later calls as fetches. Weak keys let an entry go once its
     * callable is unreachable.
     */
    private Map<Object, String> scannerDescriptions;
    /**
     * Keyed by table object; caches the decoded name so getTableName is reflected and decoded once
     * per table per thread.
     */
    private Map<Object, String> tableNames;
    /**
     * Set by beginPut once it has entered and stored a payload, and cleared by endPut only after
     * finishOperation takes that payload back. A flush with an empty buffer leaves it false, so
     * endPut does nothing.
     */
    boolean batchPending;
    Method writeBufferMethod;
    Method tableNameMethod;
    Method scanMethod;
    Method filterMethod;
    Method timeRangeMethod;
    Method startRowMethod;
    Method stopRowMethod;
    Method filtersMethod;
    Method operatorMethod;
    Method whileFilterMethod;
    Method skipFilterMethod;
    Method mapperClassMethod;
    Method reducerClassMethod;
    Field minStampField;
    Field maxStampField;
    Field tableNameField;

    /**
     * Every handle starts at the inherited unresolved marker, which the matching resolve call
     * receives on first use.
     */
    HBaseAccessor(AbstractInterceptorProbe probe)
    {
        super(probe);
        writeBufferMethod = unresolvedMethod;
        tableNameMethod = unresolvedMethod;
        tableNameField = unresolvedField;
        scanMethod = unresolvedMethod;
        filterMethod = unresolvedMethod;
        timeRangeMethod = unresolvedMethod;
        minStampField = unresolvedField;
        maxStampField = unresolvedField;
        startRowMethod = unresolvedMethod;
        stopRowMethod = unresolvedMethod;
        filtersMethod = unresolvedMethod;
        operatorMethod = unresolvedMethod;
        whileFilterMethod = unresolvedMethod;
        skipFilterMethod = unresolvedMethod;
        mapperClassMethod = unresolvedMethod;
        reducerClassMethod = unresolvedMethod;
    }

    /**
     * Created on first use; when reached through the probe's ThreadLocal only one thread touches
     * it, so the unsynchronised WeakHashMap takes no lock.
     */
    public Map getScannerDescriptions()
    {
        if(scannerDescriptions == null)
            scannerDescriptions = new WeakHashMap<Object, String>();
        return scannerDescriptions;
    }

    public Map getTableNames()
    {
        if(tableNames == null)
            tableNames = new WeakHashMap<Object, String>();
        return tableNames;
    }

    @SuppressWarnings("unchecked")
    final List getWriteBuffer(Object table)
    {
        // The resolved handle is written back to the field, so each call passes in whatever the
        // previous call stored; the lookup is on the table's runtime class.
        writeBufferMethod = resolveMethod(writeBufferMethod, table.getClass(), "getWriteBuffer");
        return (List) invokeMethod(writeBufferMethod, table);
    }

    public Class getMapperClass(Object job)
    {
        mapperClassMethod = resolveMethod(mapperClassMethod, job.getClass(), "getMapperClass");
        return (Class) invokeMethod(mapperClassMethod, job);
    }

    public Class getReducerClass(Object job)
    {
        reducerClassMethod = resolveMethod(reducerClassMethod, job.getClass(), "getReducerClass");
        return (Class) invokeMethod(reducerClassMethod, job);
    }

    /**
     * Reads the tableName field directly, not through an accessor. Null passes through, a byte
     * array is returned as is, and any other object becomes the UTF-8 bytes of its toString.
     */
    public byte[] getTableNameValue(Object scannerCallable)
    {
        tableNameField = resolveField(tableNameField, scannerCallable.getClass(), "tableName");
        Object tableName = getFieldValue(tableNameField, scannerCallable);
        // HBase 0.96+ hold a TableName there, whose text is the name
        return tableName == null || tableName instanceof byte[] ? (byte[]) tableName : tableName.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Object getScan(Object scannerCallable)
    {
        // The only getter here that resolves through resolveDeclaredMethod rather than
        // resolveMethod.
        scanMethod = resolveDeclaredMethod(scanMethod, scannerCallable.getClass(), "getScan");
        return invokeMethod(scanMethod, scannerCallable);
    }

    public Object getTimeRange(Object scan)
    {
        timeRangeMethod = resolveMethod(timeRangeMethod, scan.getClass(), "getTimeRange");
        return invokeMethod(timeRangeMethod, scan);
    }

    /**
     * Read as fields, not through accessors; a null result for either stamp makes
     * describeScanRange skip the time-range marker.
     */
    public Long getMinStamp(Object timeRange)
    {
        minStampField = resolveField(minStampField, timeRange.getClass(), "minStamp");
        return (Long) getFieldValue(minStampField, timeRange);
    }

    public Long getMaxStamp(Object timeRange)
    {
        maxStampField = resolveField(maxStampField, timeRange.getClass(), "maxStamp");
        return (Long) getFieldValue(maxStampField, timeRange);
    }

    public byte[] getStartRow(Object scan)
    {
        startRowMethod = resolveMethod(startRowMethod, scan.getClass(), "getStartRow");
        return (byte[]) invokeMethod(startRowMethod, scan);
    }

    public byte[] getStopRow(Object scan)
    {
        stopRowMethod = resolveMethod(stopRowMethod, scan.getClass(), "getStopRow");
        return (byte[]) invokeMethod(stopRowMethod, scan);
    }

    public Object getFilter(Object scan)
    {
        filterMethod = resolveMethod(filterMethod, scan.getClass(), "getFilter");
        return invokeMethod(filterMethod, scan);
    }

    @SuppressWarnings("rawtypes")
    public List getFilters(Object filter)
    {
        filtersMethod = resolveMethod(filtersMethod, filter.getClass(), "getFilters");
        return (List) invokeMethod(filtersMethod, filter);
    }

    public Object getOperator(Object filter)
    {
        operatorMethod = resolveMethod(operatorMethod, filter.getClass(), "getOperator");
        return invokeMethod(operatorMethod, filter);
    }

    /**
     * This getter, getSkipFilter and the Scan getter getFilter all look up a method named
     * getFilter, but each keeps its own handle. A handle resolved on WhileMatchFilter, SkipFilter
     * or Scan is therefore never passed in for another class.
     */
    public Object getWhileMatchFilter(Object filter)
    {
        whileFilterMethod = resolveMethod(whileFilterMethod, filter.getClass(), "getFilter");
        return invokeMethod(whileFilterMethod, filter);
    }

    public Object getSkipFilter(Object filter)
    {
        skipFilterMethod = resolveMethod(skipFilterMethod, filter.getClass(), "getFilter");
        return invokeMethod(skipFilterMethod, filter);
    }

    /**
     * Returns raw bytes; HBaseProbe.tableNameOf decodes them and caches the result per table.
     */
    public byte[] getTableName(Object table)
    {
        tableNameMethod = resolveMethod(tableNameMethod, table.getClass(), "getTableName");
        return (byte[]) invokeMethod(tableNameMethod, table);
    }
}
