/*
 * Forwards query, origin and numbered operation events to a MockJpaProbe held in the static field
 * probe. It follows the same pattern as the other callee classes: copy the field, return on null,
 * call the probe, and route any Throwable to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jpa.MockJpaProbe;

public class PM18Callee {

    /**
     * While this is null, each hook below returns without calling anything.
     */
    public static MockJpaProbe probe;

    /**
     * On entry a query is reported through recordStatement. The exit hook below closes it with
     * endQuery, and there is no exception hook.
     */
    public static void __ejt_i_enter_query(Class jclass, Object obj) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordStatement(jclass, obj);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query(Class jclass) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endQuery(jclass);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Entry-only hook. The origin event is forwarded to recordMerge with its single argument.
     */
    public static void __ejt_i_enter_origin(Class jclass, Object obj, Object arg) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordMerge(jclass, obj, arg);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }


    /**
     * The suffix number is passed as the first argument to recordEntry and endRecording: 5 here
     * and 6 below. Both pairs therefore share the same two probe methods.
     */
    public static void __ejt_i_enter_operation_5(Class jclass, Object obj, Object arg) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordEntry(5, jclass, obj, arg);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_operation_5(Class jclass) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endRecording(5, jclass);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }


    /**
     * Same as the operation_5 entry hook but tagged 6.
     */
    public static void __ejt_i_enter_operation_6(Class jclass, Object obj, Object arg) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordEntry(6, jclass, obj, arg);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_operation_6(Class jclass) throws Throwable {
        MockJpaProbe probe = PM18Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.endRecording(6, jclass);
        }
        catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

}
