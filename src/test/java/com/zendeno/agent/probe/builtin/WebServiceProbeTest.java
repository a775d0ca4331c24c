package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM33Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.junit.jupiter.api.Test;

import javax.xml.ws.Response;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
}
