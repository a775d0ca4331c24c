/*
 * Static callbacks that forward socket events to whichever SocketProbe is installed in the shared
 * probe field. Each one reads the field once, does nothing if it is null, and otherwise calls the
 * matching probe method. Where the probe expects a specific type, the callback casts the caller or
 * argument first. Reads and writes come as enter, exit and exception groups; accept, connect,
 * stream lookup and close come as exit events only. Failures during forwarding, including failed
 * casts, go to handleThrowable instead of the instrumented code.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.SocketProbe;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class PM11Callee {

    // Callbacks do nothing while no probe is installed.
    public static SocketProbe probe;


    /**
     * Enter/exit/exception group with an int result; the long group below has the same layout.
     */
    public static void __ejt_i_enter_readInt(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadInt(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readInt(int ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadInt(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readInt(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadInt(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Here it is the caller that is cast, to ServerSocketChannel, while the accepted result stays
     * Object. If the caller is of another type, the ClassCastException goes to handleThrowable and
     * exitChannelAccept is skipped.
     */
    public static void __ejt_i_exit_channelAccept(Object ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitChannelAccept(ret, clsCaller, ((ServerSocketChannel) (caller)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_readLong(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.enterReadLong(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_readLong(long ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitReadLong(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_readLong(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionReadLong(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Both connect callbacks go to the one exitConnect method and differ only in the literal first
     * argument: 1 here, 0 in connect_0. The endpoint is cast to SocketAddress, and null passes
     * through the cast.
     */
    public static void __ejt_i_exit_connect_1(Class clsCaller, Object caller, Object endpoint) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitConnect(1, clsCaller, caller, ((SocketAddress) (endpoint)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_socketWrite(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.enterSocketWrite(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The int result comes after caller here, and it is passed on in that same order.
     */
    public static void __ejt_i_exit_socketWrite(Class clsCaller, Object caller, int ret) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitSocketWrite(clsCaller, caller, ret);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Besides the exception, the write's length is forwarded as a fourth argument.
     */
    public static void __ejt_i_exception_socketWrite(Throwable exception, Class clsCaller, Object caller, int length) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionSocketWrite(exception, clsCaller, caller, length);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Like channelAccept, but the caller is cast to ServerSocket instead of ServerSocketChannel.
     */
    public static void __ejt_i_exit_socketAccept(Object ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitSocketAccept(ret, clsCaller, ((ServerSocket) (caller)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Same as connect_1 except that it passes 0 as the selector.
     */
    public static void __ejt_i_exit_connect_0(Class clsCaller, Object caller, Object endpoint) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitConnect(0, clsCaller, caller, ((SocketAddress) (endpoint)));

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * The returned stream is forwarded uncast as Object, so no type check happens here.
     */
    public static void __ejt_i_exit_getStream(Object ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitGetStream(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_writeInt(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteInt(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_writeInt(int ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteInt(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_writeInt(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteInt(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_writeLong(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.enterWriteLong(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_writeLong(long ret, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitWriteLong(ret, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_writeLong(Throwable exception, Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exceptionWriteLong(exception, clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Exit-only event; nothing beyond the caller and its class is passed on.
     */
    public static void __ejt_i_exit_close(Class clsCaller, Object caller) throws Throwable {
        SocketProbe p = probe;
        if (p == null) return;

        try {
            p.exitClose(clsCaller, caller);

        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

}
