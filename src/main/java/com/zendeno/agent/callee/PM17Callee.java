/*
 * Forwards enter, exit and exception events for named operations to an OpenJpaProbe held in the
 * static field probe. Each hook copies the field into a local, returns when it is null, makes one
 * probe call, and passes any Throwable from that call to handleThrowable. Some operations have
 * entry, exit and exception hooks, while others have only one or two of them.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jpa.OpenJpaProbe;

public class PM17Callee {

    /**
     * Public and unassigned here. When it is null every hook below returns at once.
     */
    public static OpenJpaProbe probe;

    /**
     * The entry hook carries a third value, bundle, which goes straight to beginExecuteBatch. The
     * exit hook below calls endExecuteBatch with the class only.
     */
    public static void __ejt_i_enter_executeBatch(Class jclass, Object obj, Object bundle) throws Throwable {
        // Reading the field once means the null check and the call use the same probe even if the
        // field changes meanwhile.
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginExecuteBatch(jclass, obj, bundle);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_executeBatch(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endExecuteBatch(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Entry of the execute set. Its exit and exception hooks follow and call endExecute and
     * failExecute.
     */
    public static void __ejt_i_enter_execute(Class jclass, Object obj) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginExecute(jclass, obj);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_execute(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endExecute(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * The catch variable is t2 because the parameter t is already in scope.
     */
    public static void __ejt_i_exception_execute(Throwable t, Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failExecute(t, jclass);
        }
        catch (Throwable t2) {
            PM17Callee.probe.handleThrowable(t2);
        }
    }


    /**
     * Starts a flush record. The exit hook below closes it with endFlush.
     */
    public static void __ejt_i_enter_flush(Class jclass, Object obj) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginFlush(jclass, obj);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_flush(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endFlush(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry-only hook with two separate arguments, passed in order to afterPut.
     */
    public static void __ejt_i_enter_afterPut(Class jclass, Object obj, Object arg0, Object arg1) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.afterPut(jclass, obj, arg0, arg1);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Starts field-mapping tracking with the class, target and arguments. It pairs with
     * endFieldMapping on exit.
     */
    public static void __ejt_i_enter_fieldMapping(Class jclass, Object obj, Object args) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginFieldMapping(jclass, obj, args);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_fieldMapping(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endFieldMapping(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Parameter order is reversed compared with the other hooks: object first, class second.
     * rowOrigin receives them in the same order. It is also the only exit hook here that carries
     * an object besides the class.
     */
    public static void __ejt_i_exit_rowOrigin(Object obj, Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.rowOrigin(obj, jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Entry-only hook. args goes to afterAdd uncast.
     */
    public static void __ejt_i_enter_afterAdd(Class jclass, Object obj, Object args) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.afterAdd(jclass, obj, args);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Starts pre-flush tracking with the arguments. It pairs with endPreFlush in the exit hook
     * below.
     */
    public static void __ejt_i_enter_preFlush(Class jclass, Object obj, Object args) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginPreFlush(jclass, obj, args);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_preFlush(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endPreFlush(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Normal end of find. The matching entry hook appears after this one and the exception hook.
     */
    public static void __ejt_i_exit_find(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endFind(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Failure end of find, forwarded to failFind with the Throwable first.
     */
    public static void __ejt_i_exception_find(Throwable t, Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failFind(t, jclass);
        }
        catch (Throwable t2) {
            PM17Callee.probe.handleThrowable(t2);
        }
    }

    /**
     * args is cast to Class for beginFind. A null passes the cast, while any other type throws
     * ClassCastException inside the try and goes to handleThrowable.
     */
    public static void __ejt_i_enter_find(Class jclass, Object obj, Object args) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginFind(jclass, obj, (Class) args);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Entry-only hook. Both arguments are forwarded to addBatch unchanged.
     */
    public static void __ejt_i_enter_addBatch(Class jclass, Object obj, Object arg0, Object arg1) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.addBatch(jclass, obj, arg0, arg1);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Exception path for the executeUpdate entry and exit hooks that follow. The Throwable is
     * reported through failUpdate.
     */
    public static void __ejt_i_exception_executeUpdate(Throwable t, Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failUpdate(t, jclass);
        }
        catch (Throwable t2) {
            PM17Callee.probe.handleThrowable(t2);
        }
    }

    /**
     * The third parameter, named java, is passed unchanged as the last argument of beginUpdate.
     */
    public static void __ejt_i_enter_executeUpdate(Class jclass, Object obj, Object java) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.beginUpdate(jclass, obj, java);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Normal end of executeUpdate, reported with the class alone.
     */
    public static void __ejt_i_exit_executeUpdate(Class jclass) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endUpdate(jclass);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Entry-only hook that forwards the class, target and arguments to initialize.
     */
    public static void __ejt_i_enter_initialize(Class jclass, Object obj, Object args) throws Throwable {
        OpenJpaProbe probe = PM17Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.initialize(jclass, obj, args);
        }
        catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

}
