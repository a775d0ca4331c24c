package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.TrackingOptions;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StringReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ObjID;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** PM32: a real RMI call on loopback to an object exported on an ephemeral port, as UnicastRef.invoke reports it. */
class RmiProbeTest {

    public interface Echo extends Remote {
        String echo(String text) throws RemoteException;
    }

    static class EchoImpl implements Echo {
        public String echo(String text) {
            return text;
        }
    }

    static PayloadCollector record() throws Exception {
        PayloadCollector collector = ProbeTestSupport.record("builtin.RmiProbe");
        // the probe records client calls once its settings say so (the settings' default)
        XMLElement config = new XMLElement();
        config.parseFromReader(new StringReader("<config><probes><probe name=\"builtin.RmiProbe\"/></probes></config>"));
        ProbeHandler.updateProbeConfig(config, true);
        return collector;
    }

    @Test
    void clientCall() throws Throwable {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        PayloadCollector collector = record();
        EchoImpl impl = new EchoImpl();
        Echo stub = (Echo) UnicastRemoteObject.exportObject(impl, 0);
        try {
            Object ref = ((RemoteObject) java.lang.reflect.Proxy.getInvocationHandler(stub)).getRef();
            Method echo = Echo.class.getMethod("echo", String.class);
            PM32Callee.__ejt_i_enter_invoke(ref.getClass(), ref, stub, echo);
            assertEquals("hi", stub.echo("hi"));
            PM32Callee.__ejt_i_exit_invoke(ref.getClass());
        } finally {
            UnicastRemoteObject.unexportObject(impl, true);
        }
        assertEquals("[Client Call: " + Echo.class.getName() + ".echo]", ProbeTestSupport.payloads(collector).toString());
    }

    static final Class<?> CALL = type("sun.rmi.transport.StreamRemoteCall"), TCP = type("sun.rmi.transport.tcp.TCPConnection"),
            REF = type("sun.rmi.server.UnicastRef"), SERVER_REF = type("sun.rmi.server.UnicastServerRef");

    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A TCPConnection and a StreamRemoteCall on it, as the transport makes them; the callee call comes first as in TCPConnection.getInputStream. */
    static Object remoteCall(Socket socket) throws Throwable {
        socket.setSoTimeout(10_000);
        Constructor<?> c = TCP.getDeclaredConstructor(type("sun.rmi.transport.tcp.TCPChannel"), Socket.class);
        c.setAccessible(true);
        Object conn = c.newInstance(null, socket);
        PM32Callee.__ejt_i_enter_tcpGetInputStream(TCP, conn);
        return CALL.getConstructor(type("sun.rmi.transport.Connection")).newInstance(conn);
    }

    /** The server's side: Transport.serviceCall with UnicastServerRef.dispatch in it. */
    static Object serve(Socket accepted, EchoImpl impl, Method echo, ObjID id) throws Throwable {
        Object call = remoteCall(accepted);
        assertEquals(0x50, ((InputStream) invoke(invoke(call, "getConnection"), "getInputStream")).read());
        PM32Callee.__ejt_i_enter_getInputStream(CALL, call);
        ObjectInput in = (ObjectInput) invoke(call, "getInputStream");
        assertEquals(id, ObjID.read(in));
        PM32Callee.__ejt_i_enter_dispatch(SERVER_REF, null, impl, call);
        in.readInt();
        in.readLong();
        PM32Callee.__ejt_i_enter_logCall(SERVER_REF, null, echo);
        Object arg = in.readObject();
        PM32Callee.__ejt_i_enter_releaseInputStream(CALL, call);
        invoke(call, "releaseInputStream");
        // getResultStream(true): the Return byte, then getOutputStream(true), the normal return and the ack id
        ((OutputStream) invoke(invoke(call, "getConnection"), "getOutputStream")).write(0x51);
        PM32Callee.__ejt_i_enter_getOutputStream(CALL, call, true);
        ObjectOutput out = (ObjectOutput) invoke(call, "getOutputStream");
        out.writeByte(1);
        Method writeID = out.getClass().getSuperclass().getDeclaredMethod("writeID");
        writeID.setAccessible(true);
        writeID.invoke(out);
        out.writeObject(echo.invoke(impl, arg));
        PM32Callee.__ejt_i_exit_dispatch(SERVER_REF);
        invoke(call, "releaseOutputStream");
        return null;
    }

    /**
     * PM32 on both sides of one call over loopback, with the JDK's StreamRemoteCall and TCPConnection: the test
     * takes the steps of UnicastRef.invoke, Transport.serviceCall and UnicastServerRef.dispatch with their callee calls.
     * The marked call makes the server answer the handshake, take the caller's call site and record its payload.
     */
    @Test
    void callOnBothSides() throws Throwable {
        PayloadCollector collector = record();
        Controller.startCPURecording(true, new TrackingOptions().rmi(true));
        EchoImpl impl = new EchoImpl();
        Method echo = Echo.class.getMethod("echo", String.class);
        ObjID id = new ObjID();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket accepted = listener.accept()) {
            FutureTask<Object> server = new FutureTask<>(() -> {
                try {
                    return serve(accepted, impl, echo, id);
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            });
            new Thread(server).start();

            // the client: UnicastRef.invoke with the StreamRemoteCall constructor's header (its getOutputStream
            // is entered after the Call byte); executeCall's own getInputStream comes after its Return byte and is not entered
            PM32Callee.__ejt_i_enter_invoke(REF, null, impl, echo);
            Object call = remoteCall(socket);
            Object conn = invoke(call, "getConnection");
            PM32Callee.__ejt_i_enter_init(CALL, call, conn, -1);
            ((OutputStream) invoke(conn, "getOutputStream")).write(0x50);
            PM32Callee.__ejt_i_enter_getOutputStream(CALL, call, false);
            ObjectOutput out = (ObjectOutput) invoke(call, "getOutputStream");
            id.write(out);
            out.writeInt(-1);
            out.writeLong(1L);
            out.writeObject("hi");
            PM32Callee.__ejt_i_enter_executeCall(CALL, call);
            invoke(call, "executeCall");
            assertEquals("hi", ((ObjectInput) invoke(call, "getInputStream")).readObject());
            invoke(call, "done");
            Field stack = PM32Callee.probe.getContext().getClass().getDeclaredField("callStack");
            stack.setAccessible(true);
            ProbeHandler.CallSite callSite = ((RmiCallContext) ((ObjectStack) stack.get(PM32Callee.probe.getContext())).peek()).callSite;
            server.get(10, TimeUnit.SECONDS);
            PM32Callee.__ejt_i_exit_invoke(REF);

            assertNotNull(callSite, "the server answered the handshake");
            Field names = ProbeHandler.class.getDeclaredField("interceptionMethodNameToId");
            names.setAccessible(true);
            assertTrue(((Map<?, ?>) names.get(null)).containsKey(ProbeHandler.CallSite.getRemoteString(callSite.getId(), Agent.getInstanceId(), 0, 0)),
                    "the server entered the caller's call site");
        } finally {
            Controller.stopCPURecording();
        }
        String method = Echo.class.getName() + ".echo";
        assertEquals("[Server Call: " + method + ", Client Call: " + method + "]", ProbeTestSupport.payloads(collector).toString());
    }
}
