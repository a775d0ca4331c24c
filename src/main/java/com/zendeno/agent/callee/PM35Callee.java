/*
 * Forwards enter and exit notifications for database operations to one static MongoProbeImpl. Each
 * hook reads the field into a MongoProbe local and returns while it is null. Otherwise it calls
 * one probe method and hands any Throwable to handleThrowable. Every enter hook has an exit hook
 * that calls the matching End method with only the class, for example onAggregate and then
 * onAggregateEnd. The four queryOp pairs share onTypedOperation and onTypedOperationEnd and differ
 * only in the integer literal they pass, which is the same on entry and exit.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.MongoProbe;
import com.zendeno.agent.probe.builtin.MongoProbeImpl;

import java.util.List;

public class PM35Callee {

    /**
     * Declared as the implementation type, but the forwarding calls go through MongoProbe locals.
     * Nothing here assigns it, so all hooks stay inert until other code sets it.
     */
    public static MongoProbeImpl probe;

    /**
     * Besides the class, cl and query, this hook passes the complete flag through unchanged; it is
     * the only hook with a primitive argument.
     */
    public static void __ejt_i_enter_findAndModify(Class baseClass, Object cl, Object query, boolean complete) throws Throwable {
        // The widening compiles because MongoProbeImpl is a MongoProbe. The single read keeps the
        // null check and the call on one reference if the field changes concurrently.
        MongoProbe localprobe = probe;
        // A null probe returns before the try, so the operation is neither reported nor
        // interrupted.
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onFindAndModify(baseClass, cl, query, complete);
        } catch (Throwable t) {
            // Exceptions raised in the probe call go to handleThrowable instead of leaving the
            // hook directly. This includes a failed List cast in the insert hook.
            probe.handleThrowable(t);
        }
    }

    /**
     * Ends the findAndModify notification with only the class; none of the enter arguments are
     * repeated.
     */
    public static void __ejt_i_exit_findAndModify(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onFindAndModifyEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregate(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onAggregate(baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregate(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onAggregateEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The literal 3 goes to onTypedOperation, and the exit hook below passes the same 3, so entry
     * and exit name one operation.
     */
    public static void __ejt_i_enter_queryOp_3(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperation(3, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_3(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperationEnd(3, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same shape as the queryOp_3 hook, with 2 on entry and exit.
     */
    public static void __ejt_i_enter_queryOp_2(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperation(2, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_2(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperationEnd(2, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same shape again, with 1 passed on entry and exit.
     */
    public static void __ejt_i_enter_queryOp_1(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperation(1, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_1(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperationEnd(1, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Last of the typed-operation pairs, with 0 passed on entry and exit.
     */
    public static void __ejt_i_enter_queryOp_0(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperation(0, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_queryOp_0(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onTypedOperationEnd(0, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards to onMapReduce; onMapReduceEnd in the next hook closes it.
     */
    public static void __ejt_i_enter_mapReduce(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onMapReduce(baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_mapReduce(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onMapReduceEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards to onCommand; onCommandEnd in the next hook closes it.
     */
    public static void __ejt_i_enter_command(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onCommand(baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_command(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onCommandEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_insert(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            // The cast to List is the only cast in this class. A non-List query throws
            // ClassCastException inside the try, so onInsert is skipped and handleThrowable
            // receives the error; a null query passes the cast as null.
            localprobe.onInsert(baseClass, cl, (List) query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_insert(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onInsertEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards to onGroup; onGroupEnd in the next hook closes it.
     */
    public static void __ejt_i_enter_group(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onGroup(baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_group(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onGroupEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards to onBulkWrite; onBulkWriteEnd in the next hook closes it.
     */
    public static void __ejt_i_enter_bulk(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onBulkWrite(baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_bulk(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onBulkWriteEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * This is the only hook that passes a third object, err, on to onQuery together with cl and
     * query.
     */
    public static void __ejt_i_enter_go(Class baseClass, Object cl, Object query, Object err) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onQuery(baseClass, cl, query, err);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Closes the go hook through onQueryEnd.
     */
    public static void __ejt_i_exit_go(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onQueryEnd(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
