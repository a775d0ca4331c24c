package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM33Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Response;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPBinding;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;


import static org.junit.jupiter.api.Assertions.*;

/** PM33: calls through a JAX-WS port proxy whose invocation handler is instrumented. */
class WebServiceProbeTest {

    public interface Greeter {
        String greet(String name);

        Response<String> greetAsync(String name);
    }

    /** The port's handler: its invoke method makes the callee calls; a nested call counts once. */
    static class PortHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            PM33Callee.__ejt_i_enter_invocationHandler(PortHandler.class, this, proxy, method);
            try {
                if (method.getName().equals("greet") && "twice".equals(args[0])) {
                    return ((Greeter) proxy).greet("inner");
                }
                return method.getName().equals("greet") ? "hello " + args[0] : null;
            } finally {
                PM33Callee.__ejt_i_exit_invocationHandler(PortHandler.class);
            }
        }
    }

    @Test
    void portCalls() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.WsProbe");
        Greeter port = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class[]{Greeter.class}, new PortHandler());
        PM33Callee.__ejt_i_exit_getPort(port, Greeter.class, null, Greeter.class);
        assertEquals("hello you", port.greet("you"));
        port.greet("twice");
        port.greetAsync("you");

        Map<String, Integer> payloads = JdbcProbeTest.counts(collector);
        assertEquals(2, payloads.get(Greeter.class.getName() + ".greet"), "the nested call counts once: " + payloads);
        assertEquals(1, payloads.get("Asynchronous: " + Greeter.class.getName() + ".greetAsync"), payloads.toString());
        assertEquals(2, payloads.size(), payloads.toString());
    }

    @WebServiceProvider
    @ServiceMode(Service.Mode.PAYLOAD)
    public static class EchoProvider implements Provider<Source> {
        public Source invoke(Source request) {
            return request;
        }
    }

    /** A Dispatch of a real JAX-WS Service calls a provider published on loopback; the payloads take the service's name. */
    @Test
    void dispatchCall() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.WsProbe");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Endpoint endpoint = Endpoint.create(new EchoProvider());
        endpoint.publish(http.createContext("/echo"));
        http.start();
        try {
            QName port = new QName("urn:test", "EchoPort");
            Service service = Service.create(new QName("urn:test", "EchoService"));
            service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, "http://127.0.0.1:" + http.getAddress().getPort() + "/echo");
            Dispatch<Source> dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
            PM33Callee.__ejt_i_exit_createDispatch(dispatch, Service.class, service);
            PM33Callee.__ejt_i_enter_invoke_invoke(dispatch.getClass(), dispatch);
            assertNotNull(dispatch.invoke(new StreamSource(new StringReader("<hi xmlns=\"urn:test\"/>"))));
            PM33Callee.__ejt_i_exit_invoke_invoke(dispatch.getClass());
            // a port of the same service: its calls take the service's name too
            Greeter greeter = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class[]{Greeter.class}, new PortHandler());
            PM33Callee.__ejt_i_exit_getPort(greeter, Service.class, service, Greeter.class);
            greeter.greet("you");
        } finally {
            endpoint.stop();
            http.stop(0);
        }
        Map<String, Integer> payloads = JdbcProbeTest.counts(collector);
        assertEquals(1, payloads.get("{urn:test}EchoService"), payloads.toString());
        assertEquals(1, payloads.get("{urn:test}EchoService.greet"), payloads.toString());
        assertEquals(2, payloads.size(), payloads.toString());
    }
}
