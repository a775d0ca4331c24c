package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.MongoProbe;
import com.zendeno.agent.probe.builtin.RequestStatsProbe;

import java.util.List;

public class PM35Callee {

    public static RequestStatsProbe probe;

    public static void __ejt_i_enter_findAndModify(Class baseClass, Object cl, Object query, boolean complete) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(baseClass, cl, query, complete);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_findAndModify(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.d(baseClass);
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
            localprobe.d(baseClass, cl, query);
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
            localprobe.g(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_queryOp_3(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(3, baseClass, cl, query);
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
            localprobe.a(3, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_queryOp_2(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(2, baseClass, cl, query);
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
            localprobe.a(2, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_queryOp_1(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(1, baseClass, cl, query);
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
            localprobe.a(1, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_queryOp_0(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(0, baseClass, cl, query);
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
            localprobe.a(0, baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapReduce(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.b(baseClass, cl, query);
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
            localprobe.e(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_command(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(baseClass, cl, query);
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
            localprobe.b(baseClass);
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
            localprobe.a(baseClass, cl, (List) query);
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
            localprobe.c(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_group(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.c(baseClass, cl, query);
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
            localprobe.f(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_bulk(Class baseClass, Object cl, Object query) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.e(baseClass, cl, query);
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
            localprobe.h(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_go(Class baseClass, Object cl, Object query, Object err) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(baseClass, cl, query, err);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_go(Class baseClass) throws Throwable {
        MongoProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.a(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
