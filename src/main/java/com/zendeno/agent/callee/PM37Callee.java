/*
 * Forwards events from instrumented call sites to the single HBaseProbe held in the static probe
 * field. Most hooks come in enter/exit pairs tagged by a constant index. Query hooks reach
 * beginOperation/endOperation, batch hooks reach beginBatch/endBatch, and aggregation hooks reach
 * beginAggregation/endAggregation. Put, scanner and mapReduceWait hooks call other probe methods,
 * and the mapper hook has no exit. Enter hooks pass the owner class and usually the receiver and
 * arguments. Exit hooks pass only the owner class, plus a result for the scanner, so linking an
 * end to its begin is left to the probe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.HBaseProbe;

import java.util.List;

// Entry points called from instrumented code; each forwards to the installed probe
// and passes failures of the probe to its handleThrowable.
public class PM37Callee {

    /**
     * Shared by every hook below. While it is null, each hook returns at once and does nothing, so
     * instrumented code runs unaffected until a probe is assigned.
     */
    public static HBaseProbe probe;

    /**
     * Passes index 3 to beginOperation, and the matching exit hook passes the same 3 to
     * endOperation, so both ends of one instrumented site share a number. Only the receiver
     * reaches the probe; the method's arguments do not.
     */
    public static void __ejt_i_enter_query_3(Class<?> owner, Object selfThiz) throws Throwable
    {
        // The field is read once into a local so that the null check and the call below use the
        // same reference even if the field is reassigned in between.
        HBaseProbe probe = PM37Callee.probe;
        // With no probe installed the hook is a no-op and nothing is recorded.
        if(probe == null) return;
        // Any Throwable from the probe call, including errors, is caught here and handed to
        // handleThrowable instead of being thrown straight into the instrumented method.
        try { probe.beginOperation(3, owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Exit hooks get no receiver, so the probe must match this end to the earlier begin using only
     * the index and the owner class.
     */
    public static void __ejt_i_exit_query_3(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endOperation(3, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * The list argument is cast to a raw List before the call. A null passes through the cast
     * unchanged. A non-List value throws ClassCastException inside the try, so it also goes to
     * handleThrowable.
     */
    public static void __ejt_i_enter_batch_2(Class<?> owner, Object selfThiz, Object param1List) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginBatch(2, owner, selfThiz, (List) param1List); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_batch_2(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endBatch(2, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_query_4(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginOperation(4, owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_query_4(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endOperation(4, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_batch_1(Class<?> owner, Object selfThiz, Object param1List) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginBatch(1, owner, selfThiz, (List) param1List); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_batch_1(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endBatch(1, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Put hooks carry no index, unlike the query, batch and aggregation families.
     */
    public static void __ejt_i_enter_put(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginPut(owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_put(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endPut(owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Across this class the query indices run from 0 to 4, batch from 0 to 2 and aggregation from
     * 0 to 6. A new site must use an unused index with both its enter and exit hook.
     */
    public static void __ejt_i_enter_query_0(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginOperation(0, owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_query_0(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endOperation(0, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_query_1(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginOperation(1, owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_query_1(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endOperation(1, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_batch_0(Class<?> owner, Object selfThiz, Object param1List) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginBatch(0, owner, selfThiz, (List) param1List); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_batch_0(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endBatch(0, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_query_2(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginOperation(2, owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_query_2(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endOperation(2, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * The only hook here with no exit counterpart. The context argument is cast to String, so a
     * non-String value ends in handleThrowable, while the column and value are passed through as
     * plain Objects.
     */
    public static void __ejt_i_enter_mapper(Class<?> owner, Object selfThiz, Object param1Ctx, Object param2Column, Object param3Value) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.rememberCall(owner, selfThiz, (String) param1Ctx, param2Column, param3Value); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Unlike the batch hooks, the list and string arguments are passed as uncast Objects, so a
     * wrong type surfaces only inside beginAggregation.
     */
    public static void __ejt_i_enter_aggregation_5(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(5, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_5(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(5, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Exits through endScan rather than through a method of its own, so the probe closes this wait
     * the same way it closes a scan.
     */
    public static void __ejt_i_enter_mapReduceWait(Class<?> owner, Object selfThiz) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.reportMapReduce(owner, selfThiz); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_mapReduceWait(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endScan(owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_6(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(6, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_6(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(6, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_3(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(3, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_3(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(3, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_4(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(4, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_4(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(4, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_1(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(1, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_1(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(1, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_2(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(2, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_2(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(2, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_enter_aggregation_0(Class<?> owner, Object selfThiz, Object param1List, Object param2String) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginAggregation(0, owner, selfThiz, param1List, param2String); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    public static void __ejt_i_exit_aggregation_0(Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.endAggregation(0, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * Passes no receiver, only the owner class and the first argument.
     */
    public static void __ejt_i_enter_scanner(Class<?> owner, Object param1Ctx) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.beginScan(owner, param1Ctx); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

    /**
     * The only exit hook in this class that gets a value besides the owner class; it goes first,
     * ahead of the owner, into recordResult.
     */
    public static void __ejt_i_exit_scanner(Object result, Class<?> owner) throws Throwable
    {
        HBaseProbe probe = PM37Callee.probe;
        if(probe == null) return;
        try { probe.recordResult(result, owner); } catch(Throwable t) { PM37Callee.probe.handleThrowable(t); }
    }

}
