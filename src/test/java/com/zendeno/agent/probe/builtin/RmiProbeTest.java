package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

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

    @Test
    void clientCall() throws Throwable {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        PayloadCollector collector = ProbeTestSupport.record("builtin.RmiProbe");
        // the probe records client calls once its settings say so (the settings' default)
        XMLElement config = new XMLElement();
        config.parseFromReader(new StringReader("<config><probes><probe name=\"builtin.RmiProbe\"/></probes></config>"));
        ProbeHandler.updateProbeConfig(config, true);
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
}
