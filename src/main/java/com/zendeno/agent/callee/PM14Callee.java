/*
 * Relays calls from instrumented persistence-layer methods to whichever HibernateProbe is stored
 * in the one static field, so instrumentation stays inert until a probe is installed. Most
 * operations come as enter, exit and exception methods that map onto the probe's begin-style,
 * end-style and fail-style calls, while some operations have only an enter hook. Every method
 * copies the field to a local, returns at once if it is null, and forwards the Class argument plus
 * any receiver or parameter. Anything thrown while forwarding is routed to the probe's
 * handleThrowable instead of escaping directly.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jpa.HibernateProbe;

import java.util.Collection;
import java.util.Map;

// Entry points called from instrumented Hibernate methods; each forwards to the installed probe, if any.
public class PM14Callee
{
    /**
     * The only state shared by every entry point; while it is null each method returns without
     * touching its arguments, and it is neither volatile nor guarded here, so a newly assigned
     * probe may not be visible to other threads at once.
     */
    public static HibernateProbe probe;

    /**
     * Enter hook for query variant 3; the integer is passed through unchanged so the probe can
     * tell this hook apart from the 0 and 1 variants below, which share the same probe methods.
     */
    static public void __ejt_i_enter_query_3(Class cs, Object pthis) throws Throwable
    {
        // Reading the field once means the null test and the forwarding call use the same
        // reference even if another thread replaces or clears the field in between.
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        // The try keeps a failure inside the probe from unwinding straight into the instrumented
        // method; the throws Throwable clause still allows handleThrowable to rethrow it.
        try
        {
            probe.recordHqlQuery(3, cs, pthis);
        }
        catch(Throwable t)
        {
            // Unlike the forwarding call above, this line reads the static field again instead of
            // the local copy.
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exit counterpart of the variant 3 enter hook; only the Class is passed, so the probe must
     * link it to the earlier recordHqlQuery call itself.
     */
    static public void __ejt_i_exit_query_3(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endHqlQuery(3, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Receives the exception thrown by the instrumented variant 3 query and hands it to
     * failHqlQuery before the Class argument, which reverses the order used by the enter and exit
     * hooks.
     */
    static public void __ejt_i_exception_query_3(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failHqlQuery(3, exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The parameter is passed on uncast, so any object type, null included, reaches
     * registerEntity.
     */
    static public void __ejt_i_enter_initializeEntity(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerEntity(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Opens an auto-flush span on the probe; endAutoFlush in the next method takes only the Class
     * argument.
     */
    static public void __ejt_i_enter_autoFlush(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.beginAutoFlush(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_autoFlush(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endAutoFlush(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The enter, exit and exception hooks for execute follow the same three-step shape as the
     * query hooks but carry no variant number.
     */
    static public void __ejt_i_enter_execute(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordPayload(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_execute(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endPayload(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Like the other exception hooks, the caught exception is the first parameter, and failPayload
     * keeps that order.
     */
    static public void __ejt_i_exception_execute(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failPayload(exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The criteria hooks bracket a criteria operation through recordCriteria, endCriteria and
     * failCriteria, with the receiver passed only on entry.
     */
    static public void __ejt_i_enter_criteria(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordCriteria(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_criteria(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endCriteria(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exception_criteria(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failCriteria(exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Same path as the variant 3 query hooks, but with the constant 0 passed to the probe.
     */
    static public void __ejt_i_enter_query_0(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordHqlQuery(0, cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_query_0(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endHqlQuery(0, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Routes variant 0 failures to failHqlQuery with 0 first, then the exception, matching the
     * argument order of the variant 3 hook.
     */
    static public void __ejt_i_exception_query_0(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failHqlQuery(0, exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Variant 1 of the query hooks; only the integer passed to recordHqlQuery, endHqlQuery and
     * failHqlQuery differs from variants 0 and 3.
     */
    static public void __ejt_i_enter_query_1(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordHqlQuery(1, cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_query_1(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endHqlQuery(1, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exception_query_1(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failHqlQuery(1, exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The cast to Collection happens inside the try, so a parameter of another type raises
     * ClassCastException, which goes to handleThrowable; a null parameter passes the cast
     * unchanged.
     */
    static public void __ejt_i_enter_collectionAddAll(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerCollection(cs, pthis, (Collection)param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Brackets flushEverything with suspendTracking on entry and resumeTracking on exit, and there
     * is no exception hook, so only the exit hook reaches resumeTracking.
     */
    static public void __ejt_i_enter_flushEverything(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.suspendTracking(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_flushEverything(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.resumeTracking(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The parameter is cast to String before startQuery, so a non-String value fails inside the
     * try and is handled like any probe error.
     */
    static public void __ejt_i_enter_classicQuery_3(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.startQuery(3, cs, pthis, (String)param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_classicQuery_3(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endQuery(3, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exception hook for variant 3 of the classic query path, forwarding to failQuery with the
     * variant first and the exception second.
     */
    static public void __ejt_i_exception_classicQuery_3(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failQuery(3, exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Passes the flushed-entity parameter uncast to recordFlushEntity; its exit hook closes it
     * with endFlushEntity.
     */
    static public void __ejt_i_enter_onFlushEntity(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordFlushEntity(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_onFlushEntity(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endFlushEntity(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Has an enter hook only; recordAddToBatch receives the receiver but no parameter.
     */
    static public void __ejt_i_enter_addToBatch(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordAddToBatch(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Despite the collectionAdd hook name, the added element is forwarded to registerEntityEntry
     * with no cast.
     */
    static public void __ejt_i_enter_collectionAdd(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerEntityEntry(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Starts a cascade on the probe with the receiver and its parameter; endCascade in the next
     * method receives only the Class.
     */
    static public void __ejt_i_enter_cascade(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.beginCascade(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_cascade(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endCascade(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Forwards receiver and parameter to registerLoadedEntity, and there is no exit or exception
     * hook.
     */
    static public void __ejt_i_enter_entityIs(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerLoadedEntity(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Both the receiver and the parameter are cast to Map inside the try, so either one being of
     * another type is reported through handleThrowable rather than reaching registerMapEntries.
     */
    static public void __ejt_i_enter_mapPutAll(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerMapEntries(cs, (Map)pthis, (Map)param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The load hooks form a three-step bracket of recordLoad, endLoad and failLoad like the
     * criteria hooks.
     */
    static public void __ejt_i_enter_load(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.recordLoad(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_load(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endLoad(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exception_load(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failLoad(exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Opens the batch-execution span that the exit and exception hooks below close through
     * endDoExecuteBatch or failDoExecuteBatch.
     */
    static public void __ejt_i_enter_doExecuteBatch(Class cs, Object pthis) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.beginDoExecuteBatch(cs, pthis);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_doExecuteBatch(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endDoExecuteBatch(cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exception_doExecuteBatch(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failDoExecuteBatch(exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Forwards the added action object uncast to trackEntityAction; this operation has no exit
     * hook.
     */
    static public void __ejt_i_enter_addAction(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.trackEntityAction(cs, pthis, param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The only hook with two parameters, which reach registerEntityPair in their original order
     * after the receiver.
     */
    static public void __ejt_i_enter_mapPut(Class cs, Object pthis, Object param, Object param1) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.registerEntityPair(cs, pthis, param, param1);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Variant 0 of the classic query path; as with variant 3, the parameter must be a String or
     * null to pass the cast.
     */
    static public void __ejt_i_enter_classicQuery_0(Class cs, Object pthis, Object param) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.startQuery(0, cs, pthis, (String)param);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    static public void __ejt_i_exit_classicQuery_0(Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.endQuery(0, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Closes variant 0 of the classic query path on failure, forwarding to failQuery with 0 first,
     * then the exception and the Class.
     */
    static public void __ejt_i_exception_classicQuery_0(Throwable exception, Class cs) throws Throwable
    {
        HibernateProbe probe = PM14Callee.probe;
        if (probe == null)
            return;
        try
        {
            probe.failQuery(0, exception, cs);
        }
        catch(Throwable t)
        {
            PM14Callee.probe.handleThrowable(t);
        }
    }

}
