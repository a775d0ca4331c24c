package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM4Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** PM4: a real HttpServlet serving GET requests; its service method makes the callee calls. */
class ServletProbeTest {

    static class CartServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            PM4Callee.probe.recordStatus(resp.getClass(), resp, 404);
            if (req.getQueryString().contains("fail")) {
                throw new ServletException("failed");
            }
            if (req.getRequestURI().equals("/forward")) {
                serve(this, "/shop/cart", "id=1");
            }
            if (req.getRequestURI().equals("/include")) { // a service method of a class that is no servlet
                try {
                    PM4Callee.__ejt_i_enter_service(Object.class, new Object(), req);
                    PM4Callee.__ejt_i_exit_service(Object.class);
                } catch (Throwable t) {
                    throw new ServletException(t);
                }
            }
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, java.io.IOException {
            ServletException failure = null;
            try {
                PM4Callee.__ejt_i_enter_service(CartServlet.class, this, req);
                try {
                    super.service(req, resp);
                } catch (ServletException e) {
                    failure = e;
                }
                if (failure == null) {
                    PM4Callee.__ejt_i_exit_service(CartServlet.class);
                } else {
                    PM4Callee.__ejt_i_exception_service(failure, CartServlet.class);
                }
            } catch (Throwable t) {
                throw new ServletException(t);
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    static void serve(HttpServlet servlet, String uri, String query) throws ServletException {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ServletProbeTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return uri;
                        case "getQueryString": return query;
                        case "getMethod": return "GET";
                        case "getServletPath": return uri;
                        case "getProtocol": return "HTTP/1.1";
                        default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ServletProbeTest.class.getClassLoader(),
                new Class[]{HttpServletResponse.class}, (proxy, method, args) -> null);
        try {
            servlet.service(request, response);
        } catch (java.io.IOException e) {
            throw new ServletException(e);
        }
    }

    static void configure(String attributes) throws Exception {
        XMLElement config = new XMLElement();
        config.parseFromReader(new StringReader("<config><probes><probe name=\"builtin.ServletProbe\" " + attributes + "/></probes></config>"));
        ProbeHandler.updateProbeConfig(config, true);
    }

    @Test
    void servletRequest() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.ServletProbe");
        serve(new CartServlet(), "/shop/cart", "id=5&session=abc");
        assertEquals("[/shop/cart]", ProbeTestSupport.payloads(collector).toString());
    }

    /**
     * URL mode 2 keeps the listed parameters; a nested service call counts once, also one of a class that is
     * no servlet; a failed request is recorded too.
     */
    @Test
    void urlModesNestingAndFailures() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.ServletProbe");
        CartServlet servlet = new CartServlet();
        configure("urlMode=\"2\" keptParams=\"id, page\"");
        try {
            serve(servlet, "/shop/cart", "id=5&session=abc&page=2");
            serve(servlet, "/shop/cart", "session=abc");
            serve(servlet, "/forward", "session=abc");
            serve(servlet, "/include", "session=abc");
            assertThrows(ServletException.class, () -> serve(servlet, "/shop/cart", "id=7&fail"));
        } finally {
            configure("");
        }
        serve(servlet, "/shop/list", "id=5");
        Map<String, Integer> payloads = JdbcProbeTest.counts(collector);
        assertEquals(1, payloads.get("/shop/cart?id=5&page=2"), payloads.toString());
        assertEquals(1, payloads.get("/shop/cart"), payloads.toString());
        assertEquals(1, payloads.get("/forward"), "the inner call is no request of its own: " + payloads);
        assertEquals(1, payloads.get("/include"), payloads.toString());
        assertEquals(1, payloads.get("/shop/cart?id=7"), payloads.toString());
        assertEquals(1, payloads.get("/shop/list"), "default mode drops the query: " + payloads);
        assertEquals(6, payloads.size(), payloads.toString());
    }
}
