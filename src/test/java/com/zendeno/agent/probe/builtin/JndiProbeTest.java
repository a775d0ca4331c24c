package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM3Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.junit.jupiter.api.Test;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** PM3: lookups through an InitialContext over a small context of the test. */
class JndiProbeTest {

    /** A context that knows the name "jdbc/ds"; the callee calls are those of the instrumented Context.lookup. */
    public static class Factory implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> environment) {
            Context[] self = new Context[1];
            self[0] = (Context) Proxy.newProxyInstance(Factory.class.getClassLoader(), new Class[]{Context.class}, (proxy, method, args) -> {
                if (!method.getName().equals("lookup")) {
                    return null;
                }
                PM3Callee.__ejt_i_enter_action(proxy.getClass(), proxy, args[0]);
                if (!"jdbc/ds".equals(args[0])) {
                    NamingException e = new NameNotFoundException(String.valueOf(args[0]));
                    PM3Callee.__ejt_i_exception_action(e, proxy.getClass());
                    throw e;
                }
                PM3Callee.__ejt_i_exit_action(proxy.getClass());
                return "the data source";
            });
            return self[0];
        }
    }

    static Object lookup(InitialContext ctx, String name) throws Throwable {
        PM3Callee.__ejt_i_enter_action(InitialContext.class, ctx, name);
        try {
            Object result = ctx.lookup(name);
            PM3Callee.__ejt_i_exit_action(InitialContext.class);
            return result;
        } catch (NamingException e) {
            PM3Callee.__ejt_i_exception_action(e, InitialContext.class);
            throw e;
        }
    }

    @Test
    void lookupAndSearch() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.JndiProbe");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
        InitialContext ctx = new InitialContext(env);
        assertEquals("the data source", lookup(ctx, "jdbc/ds"));
        // a failed lookup records nothing and leaves no depth behind
        assertThrows(NameNotFoundException.class, () -> lookup(ctx, "jdbc/none"));
        PM3Callee.__ejt_i_enter_search(InitialContext.class, ctx, "ou=people", "(cn=a*)");
        PM3Callee.__ejt_i_exit_search(InitialContext.class);

        Map<String, Integer> payloads = JdbcProbeTest.counts(collector);
        assertEquals(1, payloads.get("[NAME] jdbc/ds"), "the outer lookup only: " + payloads);
        assertEquals(1, payloads.get("[NAME] ou=people [FILTER](cn=a*)"), payloads.toString());
        assertEquals(2, payloads.size(), payloads.toString());
    }
}
