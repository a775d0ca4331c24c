/*
 * Static callbacks that forward file, stream and channel I/O events to whichever FileProbe is
 * installed in the shared probe field. Each callback has the same shape: it reads the field once
 * and returns at once if it is null, then calls the matching probe method. Before that call it
 * casts any Object arguments to the types the probe expects. Events come as enter, exit and
 * exception groups for reads and writes, and as exit-only events for opens, channel and
 * process-stream lookups and close. Any Throwable raised while forwarding, including a failed
 * cast, goes to the probe's handleThrowable instead of reaching the instrumented code.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.FileProbe;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class PM10Callee {

    // Callbacks do nothing while no probe is installed.
    public static FileProbe probe;


    /**
     * The file value comes in as Object and is cast to String inside the try. A non-String value
     * therefore throws ClassCastException into handleThrowable, and exitOpenFos is not called. A
     * null file passes the cast and reaches the probe as null.
     */
    public static void __ejt_i_exit_openFos(Class clsCaller, Object caller, Object file) throws Throwable {
        // Copying the field into a local means the null check and the call use the same object,
        // even if another thread replaces or clears the field in between.
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitOpenFos(clsCaller, caller, ((String) (file)));

        } catch (Throwable th) {
            // Catching Throwable, not just Exception, means even an Error from the probe is handed
            // to handleThrowable rather than leaking into the instrumented code. Only what
            // handleThrowable throws itself can leave this method, which is what the throws clause
            // allows.
            probe.handleThrowable(th);
        }
    }

    /**
     * First of an enter/exit/exception group: enter passes only the caller, exit adds the long
     * result, and exception adds the throwable. The probe receives them as separate calls and must
     * pair them itself.
     */
    public static void __ejt_i_enter_writeChLong(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteChLong(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The result is the first parameter here, ahead of clsCaller, and it is forwarded in that same
     * position.
     */
    public static void __ejt_i_exit_writeChLong(long ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteChLong(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Receives the exception that ended the operation and passes it on unchanged. This is separate
     * from the catch below, which handles failures of the probe itself.
     */
    public static void __ejt_i_exception_writeChLong(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteChLong(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Only the returned object is cast, here to FileChannel. A null return passes through as null,
     * and a value of another type ends in handleThrowable.
     */
    public static void __ejt_i_exit_getChannel(Object ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitGetChannel(((FileChannel) (ret)), clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Same three-part group as writeChLong, but the exit callback carries an int result.
     */
    public static void __ejt_i_enter_readBytesIo(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadBytesIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readBytesIo(int ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadBytesIo(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readBytesIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadBytesIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_readChInt(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadChInt(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readChInt(int ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadChInt(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readChInt(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadChInt(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The returned object is cast to OutputStream before it is forwarded, and a mismatched type
     * goes to handleThrowable.
     */
    public static void __ejt_i_exit_processGetOut(Object ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitProcessGetOut(((OutputStream) (ret)), clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_readIo(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readIo(int ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadIo(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Exit-only event with no result or extra argument; only the caller and its class are
     * forwarded.
     */
    public static void __ejt_i_exit_close(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitClose(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Mirror of processGetOut: the returned object is cast to InputStream.
     */
    public static void __ejt_i_exit_processGetIn(Object ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitProcessGetIn(((InputStream) (ret)), clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_writeIo(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_writeIo(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_writeIo(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteIo(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Same casting and null handling as openFos, but forwarded to exitOpenFis.
     */
    public static void __ejt_i_exit_openFis(Class clsCaller, Object caller, Object file) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitOpenFis(clsCaller, caller, ((String) (file)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Same pattern as the other open callbacks: file is cast to String and then passed to
     * exitOpenRa.
     */
    public static void __ejt_i_exit_openRa(Class clsCaller, Object caller, Object file) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitOpenRa(clsCaller, caller, ((String) (file)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_writeBytesIo(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteBytesIo(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Unlike most exit callbacks here, the int result comes last, after caller, and the probe
     * method takes it in that same last position.
     */
    public static void __ejt_i_exit_writeBytesIo(Class clsCaller, Object caller, int ret) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteBytesIo(clsCaller, caller, ret);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Carries a fourth value, length, besides the exception, so the probe learns how many bytes
     * the failed write was given.
     */
    public static void __ejt_i_exception_writeBytesIo(Throwable exception, Class clsCaller, Object caller, int length) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteBytesIo(exception, clsCaller, caller, length);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Int-result counterpart of the writeChLong group.
     */
    public static void __ejt_i_enter_writeChInt(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteChInt(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_writeChInt(int ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteChInt(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_writeChInt(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteChInt(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Long-result counterpart of readChInt; its exit passes the long as the first argument.
     */
    public static void __ejt_i_enter_readChLong(Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadChLong(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readChLong(long ret, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadChLong(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readChLong(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        FileProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadChLong(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

}
