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
    private Map<Object, String> namesByObject;
    private Map<Object, String> descriptionsByObject;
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

    HBaseAccessor(AbstractInterceptorProbe probe)
    {
        super(probe);
        writeBufferMethod = NO_METHOD;
        tableNameMethod = NO_METHOD;
        tableNameField = NO_FIELD;
        scanMethod = NO_METHOD;
        filterMethod = NO_METHOD;
        timeRangeMethod = NO_METHOD;
        minStampField = NO_FIELD;
        maxStampField = NO_FIELD;
        startRowMethod = NO_METHOD;
        stopRowMethod = NO_METHOD;
        filtersMethod = NO_METHOD;
        operatorMethod = NO_METHOD;
        whileFilterMethod = NO_METHOD;
        skipFilterMethod = NO_METHOD;
        mapperClassMethod = NO_METHOD;
        reducerClassMethod = NO_METHOD;
    }

    public Map getNamesByObject()
    {
        if(namesByObject == null)
            namesByObject = new WeakHashMap<Object, String>();
        return namesByObject;
    }

    public Map getDescriptionsByObject()
    {
        if(descriptionsByObject == null)
            descriptionsByObject = new WeakHashMap<Object, String>();
        return descriptionsByObject;
    }

    @SuppressWarnings("unchecked")
    final List getWriteBuffer(Object table)
    {
        writeBufferMethod = lookupMethod(writeBufferMethod, table.getClass(), "getWriteBuffer");
        return (List) invoke(writeBufferMethod, table);
    }

    public Class getMapperClass(Object job)
    {
        mapperClassMethod = lookupMethod(mapperClassMethod, job.getClass(), "getMapperClass");
        return (Class) invoke(mapperClassMethod, job);
    }

    public Class getReducerClass(Object job)
    {
        reducerClassMethod = lookupMethod(reducerClassMethod, job.getClass(), "getReducerClass");
        return (Class) invoke(reducerClassMethod, job);
    }

    public byte[] getTableNameValue(Object scannerCallable)
    {
        tableNameField = lookupField(tableNameField, scannerCallable.getClass(), "tableName");
        Object tableName = readField(tableNameField, scannerCallable);
        // HBase 0.96+ hold a TableName there, whose text is the name
        return tableName == null || tableName instanceof byte[] ? (byte[]) tableName : tableName.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Object getScan(Object scannerCallable)
    {
        scanMethod = resolvePublicMethod(scanMethod, scannerCallable.getClass(), "getScan");
        return invoke(scanMethod, scannerCallable);
    }

    public Object getTimeRange(Object scan)
    {
        timeRangeMethod = lookupMethod(timeRangeMethod, scan.getClass(), "getTimeRange");
        return invoke(timeRangeMethod, scan);
    }

    public Long getMinStamp(Object timeRange)
    {
        minStampField = lookupField(minStampField, timeRange.getClass(), "minStamp");
        return (Long) readField(minStampField, timeRange);
    }

    public Long getMaxStamp(Object timeRange)
    {
        maxStampField = lookupField(maxStampField, timeRange.getClass(), "maxStamp");
        return (Long) readField(maxStampField, timeRange);
    }

    public byte[] getStartRow(Object scan)
    {
        startRowMethod = lookupMethod(startRowMethod, scan.getClass(), "getStartRow");
        return (byte[]) invoke(startRowMethod, scan);
    }

    public byte[] getStopRow(Object scan)
    {
        stopRowMethod = lookupMethod(stopRowMethod, scan.getClass(), "getStopRow");
        return (byte[]) invoke(stopRowMethod, scan);
    }

    public Object getFilter(Object scan)
    {
        filterMethod = lookupMethod(filterMethod, scan.getClass(), "getFilter");
        return invoke(filterMethod, scan);
    }

    @SuppressWarnings("rawtypes")
    public List getFilters(Object filter)
    {
        filtersMethod = lookupMethod(filtersMethod, filter.getClass(), "getFilters");
        return (List) invoke(filtersMethod, filter);
    }

    public Object getOperator(Object filter)
    {
        operatorMethod = lookupMethod(operatorMethod, filter.getClass(), "getOperator");
        return invoke(operatorMethod, filter);
    }

    public Object getWhileMatchFilter(Object filter)
    {
        whileFilterMethod = lookupMethod(whileFilterMethod, filter.getClass(), "getFilter");
        return invoke(whileFilterMethod, filter);
    }

    public Object getSkipFilter(Object filter)
    {
        skipFilterMethod = lookupMethod(skipFilterMethod, filter.getClass(), "getFilter");
        return invoke(skipFilterMethod, filter);
    }

    public byte[] getTableName(Object table)
    {
        tableNameMethod = lookupMethod(tableNameMethod, table.getClass(), "getTableName");
        return (byte[]) invoke(tableNameMethod, table);
    }
}
