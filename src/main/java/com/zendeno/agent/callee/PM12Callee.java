/*
 * Static callbacks that forward process events to whichever ProcessProbe is installed in the
 * shared probe field. Each one takes a single snapshot of the field, returns if it is null, and
 * casts Object arguments before calling the probe. Stream reads and writes come as enter, exit and
 * exception groups, while start, wait and the stream lookups come as exit events only. Anything
 * thrown while forwarding goes to handleThrowable rather than to the code that triggered the
 * callback.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.ProcessProbe;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class PM12Callee {

    // Callbacks do nothing while no probe is installed.
    public static ProcessProbe probe;


    /**
     * Write group whose exit callback carries no result; compare writeBytesIo, whose exit passes
     * an int.
     */
    public static void __ejt_i_enter_writeIo(Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_writeIo(Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_writeIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_readBytesIo(Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadBytesIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readBytesIo(int ret, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadBytesIo(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readBytesIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadBytesIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_writeBytesIo(Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteBytesIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The int result is the last parameter, matching the probe method's order.
     */
    public static void __ejt_i_exit_writeBytesIo(Class clsCaller, Object caller, int ret) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteBytesIo(clsCaller, caller, ret);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Forwards the exception together with the length the failed write was given.
     */
    public static void __ejt_i_exception_writeBytesIo(Throwable exception, Class clsCaller, Object caller, int length) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteBytesIo(exception, clsCaller, caller, length);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Five values are cast before the call: ret to Process, cmdarray to String[], environment to a
     * raw Map, and dir to String. If any cast fails, the ClassCastException goes to
     * handleThrowable and exitStart is not called. Null values pass every cast.
     */
    public static void __ejt_i_exit_start(Object ret, Class clsCaller, Object caller, Object cmdarray, Object environment, Object dir) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitStart(((Process) (ret)), clsCaller, caller, ((java.lang.String[]) (cmdarray)), ((java.util.Map) (environment)), ((String) (dir)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_processGetOut(Object ret, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitProcessGetOut(((OutputStream) (ret)), clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Exit-only event whose int result is forwarded as the first argument.
     */
    public static void __ejt_i_exit_wait(int ret, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitWait(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Single-value read group with an int result; readBytesIo above has the same layout.
     */
    public static void __ejt_i_enter_readIo(Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readIo(int ret, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadIo(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The returned object is cast to InputStream, the counterpart of processGetOut's OutputStream
     * cast.
     */
    public static void __ejt_i_exit_processGetIn(Object ret, Class clsCaller, Object caller) throws Throwable {
        ProcessProbe p = probe;
        if (p == null) return;

        try {
            p.exitProcessGetIn(((InputStream) (ret)), clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

}
