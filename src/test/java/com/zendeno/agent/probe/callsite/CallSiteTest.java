package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.callee.PM38Callee;
import com.zendeno.agent.callee.PM9Callee;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.TrackingOptions;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.RandomAccess;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** Executor call sites as the instrumented executors and tasks reach InstrumentationProbe through PM9Callee. */
class CallSiteTest {

    @Test
    void executedTaskTakesTheCallSiteOfItsSubmitter() throws Throwable {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Controller.startCPURecording(true, new TrackingOptions().executors(true));
        try {
            AtomicBoolean ran = new AtomicBoolean();
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        PM9Callee.__ejt_i_enter_run(getClass(), this);
                        ran.set(true);
                        PM9Callee.__ejt_i_exit_run(getClass());
                    } catch (Throwable t) {
                        throw new AssertionError(t);
                    }
                }
            };
            PM9Callee.__ejt_i_enter_submit(executor.getClass(), executor, task);
            executor.submit(task).get(10, TimeUnit.SECONDS);
            PM9Callee.__ejt_i_exit_submit(executor.getClass());
            assertTrue(ran.get());
            assertNull(InstrumentationProbe.takeCallSite(task), "the run took the call site");

            // a task that has not run yet holds its submitter's call site; an executed one keeps it for every run
            Runnable pending = () -> { };
            PM9Callee.__ejt_i_enter_submit(executor.getClass(), executor, pending);
            PM9Callee.__ejt_i_exit_submit(executor.getClass());
            assertNotNull(InstrumentationProbe.takeCallSite(pending));
            ran.set(false);
            PM9Callee.__ejt_i_enter_execute(executor.getClass(), executor, task);
            executor.submit(task).get(10, TimeUnit.SECONDS);
            PM9Callee.__ejt_i_exit_execute(executor.getClass());
            assertTrue(ran.get());
            assertNotNull(InstrumentationProbe.takeCallSite(task));
            assertNotNull(InstrumentationProbe.takeCallSite(task));

            // one batch of invokeAll: all tasks share one call site
            List<Runnable> batch = Arrays.asList(() -> { }, () -> { }, () -> { });
            PM9Callee.__ejt_i_enter_invokeMany(executor.getClass(), executor, batch);
            PM9Callee.__ejt_i_exit_invokeMany(executor.getClass());
            assertNotNull(InstrumentationProbe.takeCallSite(batch.get(0)));
            assertSame(InstrumentationProbe.takeCallSite(batch.get(1)), InstrumentationProbe.takeCallSite(batch.get(2)));

            // an executor that delegates to another: only the outer call records
            Runnable inner = () -> { };
            PM9Callee.__ejt_i_enter_execute(executor.getClass(), executor, pending);
            PM9Callee.__ejt_i_enter_submit(executor.getClass(), executor, inner);
            PM9Callee.__ejt_i_exit_submit(executor.getClass());
            PM9Callee.__ejt_i_exit_execute(executor.getClass());
            assertNull(InstrumentationProbe.takeCallSite(inner));
        } finally {
            executor.shutdown();
            Controller.stopCPURecording();
        }
        // without CPU recording the executor kind is inert
        Runnable untracked = () -> { };
        PM9Callee.__ejt_i_enter_submit(executor.getClass(), executor, untracked);
        PM9Callee.__ejt_i_exit_submit(executor.getClass());
        assertNull(InstrumentationProbe.takeCallSite(untracked));
    }

    /** Each executor method the probe intercepts exists with that descriptor in the JDK. */
    @Test
    void interceptedExecutorMethodsMatchTheJdk() throws Exception {
        assertEquals(12, ProbeTestSupport.assertInterceptedMethodsExist(PM9Callee.probe.getInterceptionMethods(), "java/util/concurrent/"));
    }

    /** Naming lookups (PM38): the proxy an EJB lookup returns is registered under the looked-up interface. */
    @Test
    void namingLookupsRegisterProxiesUnderTheirInterface() throws Throwable {
        ClassRegistry registry = ClassRegistry.getInstance();
        Object ejbProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Runnable.class, RandomAccess.class},
                (p, m, a) -> null);
        PM38Callee.__ejt_i_enter_jbEjbProxy(CallSiteTest.class, this, Runnable.class);
        PM38Callee.__ejt_i_exit_jbEjbProxy(ejbProxy, CallSiteTest.class);
        assertEquals(13, registry.getComponentType(ejbProxy.getClass()));

        // a lookup that returns a proxy whose handler is not the JBoss EJB handler: no remote component
        Object plain = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Comparable.class, RandomAccess.class},
                (p, m, a) -> null);
        PM38Callee.__ejt_i_exit_jbNaming(plain, CallSiteTest.class);
        assertEquals(0, registry.getComponentType(plain.getClass()));
    }
}
