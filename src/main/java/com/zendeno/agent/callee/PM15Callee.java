/*
 * Forwards calls from a set of static hook methods to one shared probe object that records
 * Hibernate activity such as HQL queries, criteria, executions, loads, flushes, cascades, batches
 * and collection or map changes. Every hook follows the same steps. It copies the static probe
 * field into a local and returns at once if that local is null. Otherwise it calls exactly one
 * probe method with its own arguments and passes any Throwable from that call to the probe's
 * handleThrowable. Hooks come in families that share a suffix: an enter hook that receives the
 * Class plus the operation's arguments, an exit hook that receives only the Class, and for some
 * families an exception hook that receives the thrown Throwable first; several families have only
 * an enter hook.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jpa.HibernateProbe;
import com.zendeno.agent.probe.jpa.Hibernate4Probe;

import java.util.Collection;
import java.util.Map;

public class PM15Callee {
    /**
     * Shared by every hook. Until something assigns it, and whenever it is set back to null, all
     * hooks return without doing anything. Its declared type is Hibernate4Probe, yet most hooks
     * hold it in a HibernateProbe local; that compiles only because Hibernate4Probe is assignable
     * to HibernateProbe.
     */
    public static Hibernate4Probe probe;

    /**
     * Enter side of the query family with index 3. The matching exit and exception hooks below
     * pass the same literal 3, so the probe receives one index for all three events of this query
     * kind.
     */
    public static void __ejt_i_enter_query_3(Class cls, Object obj) throws Throwable {
        // Reading the field once into a local means the null check and the call below use the same
        // reference, even if another thread reassigns probe in between.
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        // The try wraps only the probe call, so a failure while recording is not thrown to the
        // caller as that failure; it is handed to handleThrowable instead.
        try {
            hibernateProbe.recordHqlQuery(3, cls, obj);
        } catch (Throwable th) {
            // Any Throwable that handleThrowable itself throws leaves the hook, which the throws
            // Throwable clause on the method allows.
            probe.handleThrowable(th);
        }
    }

    /**
     * Carries only the Class. endHqlQuery therefore gets the index 3 and the Class, but none of
     * the values that were given to recordHqlQuery.
     */
    public static void __ejt_i_exit_query_3(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endHqlQuery(3, cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Exception hooks take the thrown Throwable as their first parameter and hand it to the probe
     * unchanged. The hook only reports it; nothing here rethrows it.
     */
    public static void __ejt_i_exception_query_3(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failHqlQuery(3, th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Single-event hook with no exit or exception counterpart in this class. registerEntity
     * receives both operation arguments in the order the hook got them.
     */
    public static void __ejt_i_enter_initializeEntity(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.registerEntity(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Opens the auto-flush pair: beginAutoFlush here, endAutoFlush in the exit hook below. This
     * class declares no exception hook for autoFlush.
     */
    public static void __ejt_i_enter_autoFlush(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.beginAutoFlush(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Closes the auto-flush pair with only the Class, so endAutoFlush cannot see which object
     * began the flush unless the probe kept it.
     */
    public static void __ejt_i_exit_autoFlush(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endAutoFlush(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The execute family maps onto recordPayload, endPayload and failPayload. Unlike the query
     * hooks, it passes no index.
     */
    public static void __ejt_i_enter_execute(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordPayload(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_execute(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endPayload(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Reports the failure through failPayload with the Throwable first, matching the parameter
     * order of this hook.
     */
    public static void __ejt_i_exception_execute(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failPayload(th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * The criteria family has the same three-part shape as execute: recordCriteria on enter,
     * endCriteria on exit, failCriteria on exception.
     */
    public static void __ejt_i_enter_criteria(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordCriteria(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_criteria(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endCriteria(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_criteria(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failCriteria(th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Index 0 variant of the query family. It is identical to the index 3 hooks except for the
     * literal passed as the first probe argument.
     */
    public static void __ejt_i_enter_query_0(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordHqlQuery(0, cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_query_0(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endHqlQuery(0, cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_query_0(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failHqlQuery(0, th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Index 1 variant; the exit and exception hooks that follow pass the same literal 1.
     */
    public static void __ejt_i_enter_query_1(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordHqlQuery(1, cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_query_1(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endHqlQuery(1, cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_query_1(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failHqlQuery(1, th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * This hook, like the execBatch, addToBatch and loadPlan hooks, keeps the probe typed as
     * Hibernate4Probe. The null check and error routing match the other hooks.
     */
    public static void __ejt_i_enter_performExecution(Class cls, Object obj) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.beginPerformExecution(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_performExecution(Class cls) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.endPerformExecution(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The execBatch family: beginExecuteBatch on enter, endExecuteBatch on exit, failExecuteBatch
     * on exception.
     */
    public static void __ejt_i_enter_execBatch(Class cls, Object obj) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.beginExecuteBatch(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_execBatch(Class cls) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.endExecuteBatch(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable th, Class cls) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.failExecuteBatch(th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Enter-only hook whose second argument is expected to be a Collection.
     */
    public static void __ejt_i_enter_collectionAddAll(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            // The cast runs inside the try. If obj2 is not a Collection, the ClassCastException
            // goes to handleThrowable and registerCollection is never called; a null obj2 passes
            // the cast and reaches the probe as null.
            hibernateProbe.registerCollection(cls, obj, (Collection) obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Calls suspendTracking on enter, and the exit hook below calls resumeTracking. This class
     * declares no exception hook for flushEverything, so resumeTracking is reached only through
     * that exit hook.
     */
    public static void __ejt_i_enter_flushEverything(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.suspendTracking(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_flushEverything(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.resumeTracking(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The onFlushEntity pair: recordFlushEntity gets both arguments on enter, and endFlushEntity
     * gets only the Class on exit.
     */
    public static void __ejt_i_enter_onFlushEntity(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordFlushEntity(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_onFlushEntity(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endFlushEntity(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Enter-only hook forwarding to recordAddToBatch. This class declares no exit or exception
     * hook for addToBatch.
     */
    public static void __ejt_i_enter_addToBatch(Class cls, Object obj) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.recordAddToBatch(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Forwards both arguments to registerEntityEntry without casting, unlike collectionAddAll, so
     * any argument types reach the probe.
     */
    public static void __ejt_i_enter_collectionAdd(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.registerEntityEntry(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The cascade pair: beginCascade receives both operation arguments, and endCascade in the exit
     * hook receives only the Class.
     */
    public static void __ejt_i_enter_cascade(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.beginCascade(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_cascade(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endCascade(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Enter-only hook passing both arguments to registerLoadedEntity.
     */
    public static void __ejt_i_enter_entityIs(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.registerLoadedEntity(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Enter-only hook whose two arguments are expected to be maps.
     */
    public static void __ejt_i_enter_mapPutAll(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            // Both casts run inside the try, obj first. If either one is not a Map, the
            // ClassCastException goes to handleThrowable and registerMapEntries is skipped; null
            // values pass the casts.
            hibernateProbe.registerMapEntries(cls, (Map) obj, (Map) obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The load family: recordLoad on enter, endLoad on exit, failLoad on exception.
     */
    public static void __ejt_i_enter_load(Class cls, Object obj) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.recordLoad(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_load(Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.endLoad(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_load(Throwable th, Class cls) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.failLoad(th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Enter-only hook forwarding both arguments to trackEntityAction.
     */
    public static void __ejt_i_enter_addAction(Class cls, Object obj, Object obj2) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.trackEntityAction(cls, obj, obj2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The only hook with three operation arguments; registerEntityPair receives them in the same
     * order after the Class.
     */
    public static void __ejt_i_enter_mapPut(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        HibernateProbe hibernateProbe = probe;
        if (hibernateProbe == null) {
            return;
        }
        try {
            hibernateProbe.registerEntityPair(cls, obj, obj2, obj3);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Opens the loadPlan family through captureEntityName. The exception hook is declared before
     * the exit hook here, but which of the two runs is decided by the caller, not by this order.
     */
    public static void __ejt_i_enter_loadPlan(Class cls, Object obj) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.captureEntityName(cls, obj);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Reports a loadPlan failure through failLoadPlan, with the Throwable first as in the other
     * exception hooks.
     */
    public static void __ejt_i_exception_loadPlan(Throwable th, Class cls) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.failLoadPlan(th, cls);
        } catch (Throwable th2) {
            probe.handleThrowable(th2);
        }
    }

    /**
     * Ends the loadPlan family with only the Class. It is the last hook, and it keeps the same
     * null check and error routing as all the others.
     */
    public static void __ejt_i_exit_loadPlan(Class cls) throws Throwable {
        Hibernate4Probe hibernate4Probe = probe;
        if (hibernate4Probe == null) {
            return;
        }
        try {
            hibernate4Probe.endLoadPlan(cls);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }
}
