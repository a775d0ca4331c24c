/*
 * Forwards enter, exit and exception events for a set of named operations to an EclipseLinkProbe
 * held in the static field probe. Each static method copies that field into a local, returns at
 * once when it is null, and otherwise makes one probe call with its own arguments, sometimes
 * adding a fixed boolean or number that tells paired variants apart. Entry hooks pass the class,
 * the target object and arguments. Exit hooks pass only the class, and exception hooks pass the
 * Throwable before the class. Any Throwable from the probe call is caught and handed to the
 * probe's handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jpa.EclipseLinkProbe;

public class PM16Callee {

    /**
     * Public and never assigned in this class. While it is null every hook below does nothing, so
     * setting it turns the forwarding on and setting it back to null turns it off.
     */
    public static EclipseLinkProbe probe;

    /**
     * Entry hook for put. It passes the class, target, arguments and the extra bundle value
     * unchanged to recordPut, and this class has no exit or exception hook for put.
     */
    public static void __ejt_i_enter_put(Class jclass, Object obj, Object args, Object bundle) throws Throwable {
        // The shared field is read once, so the null check and the call below use the same probe
        // even if the field is reassigned in between.
        EclipseLinkProbe probe = PM16Callee.probe;
        // A null probe means recording is off, and the hook returns without touching any argument.
        if (probe == null) {
            return;
        }
        // Catching Throwable keeps a probe failure from leaving this method directly. What happens
        // to it next is up to handleThrowable.
        try {
            probe.recordPut(jclass, obj, args, bundle);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The _1 and _0 appendCall hooks share appendCall, endAppendCall and failAppendCall and differ
     * only in the leading boolean. It is true here and false in the _0 hooks further down.
     */
    public static void __ejt_i_enter_appendCall_1(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.appendCall(true, jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Exit counterpart of the entry hook above. Only the true flag and the class reach
     * endAppendCall, with no target or arguments.
     */
    public static void __ejt_i_exit_appendCall_1(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endAppendCall(true, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * The exception hook receives the Throwable first and the class second. It forwards both,
     * after the true flag, to failAppendCall.
     */
    public static void __ejt_i_exception_appendCall_1(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failAppendCall(true, t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }


    /**
     * Passes false to beginBatch. The executeBatched_1 hooks below pass true to the same probe
     * methods, so the flag is the only thing that separates the two variants inside the probe.
     */
    public static void __ejt_i_enter_executeBatched_0(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginBatch(false, jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Closes the false-flagged batch through endBatch, giving only the class.
     */
    public static void __ejt_i_exit_executeBatched_0(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endBatch(false, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Failure path of the false-flagged batch. The Throwable goes to failBatch between the flag
     * and the class.
     */
    public static void __ejt_i_exception_executeBatched_0(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failBatch(false, t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }


    /**
     * Same as the executeBatched_0 entry hook except for the true flag given to beginBatch.
     */
    public static void __ejt_i_enter_executeBatched_1(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginBatch(true, jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Closes the true-flagged batch through endBatch.
     */
    public static void __ejt_i_exit_executeBatched_1(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endBatch(true, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Failure path of the true-flagged batch, forwarded to failBatch with true.
     */
    public static void __ejt_i_exception_executeBatched_1(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failBatch(true, t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }

    /**
     * False-flagged variant of the appendCall entry hook. It forwards the class, target and
     * arguments to the same appendCall method as the _1 hook.
     */
    public static void __ejt_i_enter_appendCall_0(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.appendCall(false, jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Ends the false-flagged append through endAppendCall.
     */
    public static void __ejt_i_exit_appendCall_0(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endAppendCall(false, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Reports a failure of the false-flagged append to failAppendCall.
     */
    public static void __ejt_i_exception_appendCall_0(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failAppendCall(false, t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }


    /**
     * Starts a flush record through beginFlush. The exit hook below calls endFlush, and this class
     * has no exception hook for preQueryFlush.
     */
    public static void __ejt_i_enter_preQueryFlush(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginFlush(jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Matching end of the flush started above. Only the class is passed.
     */
    public static void __ejt_i_exit_preQueryFlush(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endFlush(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * The read hooks carry no flag, unlike the batch and append hooks. beginRead gets the class
     * and target directly.
     */
    public static void __ejt_i_enter_executeRead(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginRead(jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Ends the read through endRead with the class alone.
     */
    public static void __ejt_i_exit_executeRead(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endRead(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Failure path of the read. The Throwable goes to failRead ahead of the class.
     */
    public static void __ejt_i_exception_executeRead(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failRead(t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }

    /**
     * The number in the hook name is passed as the first argument: 9 here and 8 in the
     * manyToMany_8 pair below. Both pairs therefore share beginManyToMany and endManyToMany.
     */
    public static void __ejt_i_enter_manyToMany_9(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginManyToMany(9, jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Ends the manyToMany call tagged 9. There is no exception hook for this pair in this class.
     */
    public static void __ejt_i_exit_manyToMany_9(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endManyToMany(9, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry-only hook. clearWriting receives the class and target, and no exit or exception
     * counterpart exists here.
     */
    public static void __ejt_i_enter_clearWritingMechanism(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.clearWriting(jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Same as the manyToMany_9 entry hook but tagged 8.
     */
    public static void __ejt_i_enter_manyToMany_8(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginManyToMany(8, jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Ends the manyToMany call tagged 8.
     */
    public static void __ejt_i_exit_manyToMany_8(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endManyToMany(8, jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Starts an update record through beginUpdate with the class and target only, and no arguments
     * value.
     */
    public static void __ejt_i_enter_executeUpdate(Class jclass, Object obj) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginUpdate(jclass, obj);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Closes the update started above through endUpdate.
     */
    public static void __ejt_i_exit_executeUpdate(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endUpdate(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * args arrives as Object and is cast to Object[] for performDataModEvent. A null passes the
     * cast unchanged, while a non-array value throws ClassCastException inside the try and goes to
     * handleThrowable instead of reaching the probe.
     */
    public static void __ejt_i_enter_performDataModEvent(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.performDataModEvent(jclass, obj, (Object[]) args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Uses the same Object[] cast as performDataModEvent, with the same outcome for null and
     * non-array values, before calling addDataModEvent.
     */
    public static void __ejt_i_enter_addDataModEvent(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.addDataModEvent(jclass, obj, (Object[]) args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry-only hook. Unlike the data-mod hooks, it passes args to updateOrigin without a cast.
     */
    public static void __ejt_i_enter_updateOrigin(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.updateOrigin(jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Starts discoverAndPersist tracking with the class, target and arguments. It pairs with
     * endDiscoverAndPersist in the exit hook below.
     */
    public static void __ejt_i_enter_discoverAndPersist(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.discoverAndPersist(jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Ends discoverAndPersist tracking with the class alone.
     */
    public static void __ejt_i_exit_discoverAndPersist(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endDiscoverAndPersist(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Takes two separate argument values rather than one args object. populateAttributes receives
     * them in the same order.
     */
    public static void __ejt_i_enter_populateAttributes(Class jclass, Object obj, Object arg0, Object arg1) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.populateAttributes(jclass, obj, arg0, arg1);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry-only hook with two separate arguments, forwarded unchanged to registerNewClone.
     */
    public static void __ejt_i_enter_registerNewClone(Class jclass, Object obj, Object arg0, Object arg1) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.registerNewClone(jclass, obj, arg0, arg1);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry hook of a three-part set: basicExecuteCall here, then endBasicExecuteCall on exit or
     * failBasicExecuteCall on a Throwable.
     */
    public static void __ejt_i_enter_basicExecuteCall(Class jclass, Object obj, Object arg0, Object arg1) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.basicExecuteCall(jclass, obj, arg0, arg1);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Normal end of basicExecuteCall, reported with the class alone.
     */
    public static void __ejt_i_exit_basicExecuteCall(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endBasicExecuteCall(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Failure end of basicExecuteCall. The Throwable goes ahead of the class.
     */
    public static void __ejt_i_exception_basicExecuteCall(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failBasicExecuteCall(t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }

    /**
     * Entry hook of the findInternal set. args is forwarded uncast, together with the class and
     * target.
     */
    public static void __ejt_i_enter_findInternal(Class jclass, Object obj, Object args) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.findInternal(jclass, obj, args);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Normal end of findInternal.
     */
    public static void __ejt_i_exit_findInternal(Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endFindInternal(jclass);
        }
        catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Failure end of findInternal, forwarded to failFindInternal.
     */
    public static void __ejt_i_exception_findInternal(Throwable t, Class jclass) throws Throwable {
        EclipseLinkProbe probe = PM16Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failFindInternal(t, jclass);
        }
        catch (Throwable t2) {
            PM16Callee.probe.handleThrowable(t2);
        }
    }

}
