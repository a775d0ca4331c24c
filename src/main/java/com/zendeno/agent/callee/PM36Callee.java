/*
 * Forwards enter and exit notifications for two execute variants to a static CassandraProbe, used
 * through an AbstractCassandraProbe local. Each hook returns while the field is null. Otherwise it
 * calls onEnter or onExit with a literal index, 1 or 0, and hands any Throwable to
 * handleThrowable. The entry and exit of a variant use the same index.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.AbstractCassandraProbe;
import com.zendeno.agent.probe.builtin.CassandraProbe;

public class PM36Callee {

    /**
     * Nothing in this class assigns it, so both hook pairs do nothing until other code sets it.
     */
    public static CassandraProbe probe;

    /**
     * Index 1 is repeated by the matching exit hook below, pairing the two calls.
     */
    public static void __ejt_i_enter_execute_1(Class baseClass, Object cl, Object query) throws Throwable {
        AbstractCassandraProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onEnter(1, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_1(Class baseClass) throws Throwable {
        AbstractCassandraProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onExit(1, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Variant 0 is handled the same way; onExit(0, ...) in the next hook closes it.
     */
    public static void __ejt_i_enter_execute_0(Class baseClass, Object cl, Object query) throws Throwable {
        AbstractCassandraProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onEnter(0, baseClass, cl, query);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_0(Class baseClass) throws Throwable {
        AbstractCassandraProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.onExit(0, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
