package com.zendeno.agent;

import com.zendeno.agent.probe.collect.InterceptionListener;
import com.zendeno.agent.probe.tracking.ProbeTrackingRegistry;
import com.zendeno.agent.util.InterceptionDefinition;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.locks.*;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under the Controller jobs: recording flags, tracking batches, lock owners, interceptions. */
class AgentRulesTest {

    static Object call(Class<?> cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static boolean cpu(boolean on, boolean suspend) throws Exception {
        return (Boolean)call(Agent.class, "setCpuRecording", new Class<?>[] {boolean.class, boolean.class}, on, suspend);
    }

    static boolean alloc(boolean on, boolean suspend) throws Exception {
        return (Boolean)call(Agent.class, "setAllocRecording", new Class<?>[] {boolean.class, boolean.class}, on, suspend);
    }

    /** The call tree runs while CPU or allocation recording holds it. */
    @Test
    void cpuAndAllocationShareTheCallTree() throws Exception {
        try {
            assertTrue(cpu(true, true));
            assertTrue(alloc(true, true));
            assertTrue(cpu(false, true), "allocation still holds the call tree");
            assertFalse(alloc(false, true));
            assertTrue(alloc(true, true));
            assertTrue(cpu(true, true));
            assertTrue(alloc(false, true), "CPU still holds the call tree");
            assertFalse(cpu(false, true));
            assertFalse(alloc(true, false), "without suspendCallTree the call tree is not switched on");
        }
        finally {
            alloc(false, true);
            cpu(false, true);
        }
    }

    /** Ids are collected until -1 hands them over; the next batch starts empty. */
    @Test
    void trackingIdsArriveInBatches() throws Exception {
        Class<?>[] types = {int.class};
        call(Agent.class, "setTracking", types, 5);
        call(Agent.class, "setTracking", types, 7);
        call(Agent.class, "setTracking", types, -1);
        assertEquals(List.of(5, 7), field(ProbeTrackingRegistry.class, "trackingIds"));
        call(Agent.class, "setTracking", types, -1);
        assertEquals(List.of(), field(ProbeTrackingRegistry.class, "trackingIds"));
    }

    /** On JDK 17 prepare registers every lock class and finds the owner of a held lock. */
    @Test
    void lockOwnersAreFound() throws Exception {
        Map<?, ?> infos = (Map<?, ?>)field(LockManager.class, "classToOwnerFieldInfo");
        for (String name : new String[] {"java.util.concurrent.locks.ReentrantLock$NonfairSync",
                "java.util.concurrent.locks.ReentrantReadWriteLock$FairSync", "java.util.concurrent.Exchanger$Node"}) {
            assertTrue(infos.containsKey(Class.forName(name)), name);
        }
        ReentrantLock lock = new ReentrantLock();
        Field syncField = ReentrantLock.class.getDeclaredField("sync");
        syncField.setAccessible(true);
        Object sync = syncField.get(lock);
        lock.lock();
        try {
            Field ownerField = (Field)call(LockManager.class, "getOwnerField", new Class<?>[] {Object.class}, sync);
            assertSame(Thread.currentThread(), call(LockManager.class, "getOwner", new Class<?>[] {Object.class, Field.class}, sync, ownerField));
        }
        finally {
            lock.unlock();
        }
    }

    static final List<String> events = new ArrayList<>();

    static class Listener implements InterceptionListener, InterceptorCallback {
        public void onEnter(Object o, Class c, String n, String m, String s, Object[] args) { events.add("enter " + m + " " + args[0]); }
        public void onExit(Class c, String n, String m, String s, Object r) { events.add("exit " + r); }
        public void onException(Class c, String n, String m, String s, Throwable e) { events.add("exception " + e.getMessage()); }
        public boolean isRecordingFor(String className) { return className.equals("x/Target"); }
        public boolean isRecording() { return true; }
        public void onInvoke(InterceptedMethod im, Object t, Class c, String o, String m, String s, Object[] args) { events.add("invoke " + m); }
        public void onReturn(InterceptedMethod im, Class c, String o, String m, String s, Object r) { }
        public void onThrow(InterceptedMethod im, Class c, String o, String m, String s, Throwable t) { }
        public boolean isInterceptedClass(String signature, String owner, String m) { return signature.equals("Lx/Annotated;"); }
    }

    /** Registered interceptions keep their ids across registrations and dispatch by id. */
    @Test
    void interceptionsDispatchById() throws Exception {
        Listener listener = new Listener();
        InterceptionDefinition first = new InterceptionDefinition("x.Target", "run", "(I)I", 0);
        first.setInstrumentationTarget(listener);
        InterceptedMethod method = new InterceptedMethod(new Descriptor("x.Annotated", true, true, false));
        method.setCallback(listener);
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            InterceptionCallee.registerInterceptions(Set.of(first));
            InterceptionRegistry.registerInterceptors(Set.of(method));
        }
        finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString(), "the fields and methods handed to the native side are found by name");
        int id = first.getInterceptorId();

        InterceptionDefinition again = new InterceptionDefinition("x.Target", "run", "(I)I", 0);
        again.setInstrumentationTarget(listener);
        InterceptionDefinition other = new InterceptionDefinition("x.Target", "stop", "()V", 0);
        InterceptionCallee.registerInterceptions(Set.of(again, other));
        assertEquals(id, again.getInterceptorId());
        assertNotEquals(id, other.getInterceptorId());

        events.clear();
        InterceptionCallee.__ejt_i_enter(id, Object.class, "x.Target", "run", "(I)I", null, new Object[] {4});
        InterceptionCallee.__ejt_i_exit(8, id, Object.class, "x.Target", "run", "(I)I");
        InterceptionCallee.__ejt_i_exception(new IllegalStateException("boom"), id, Object.class, "x.Target", "run", "(I)I");
        InterceptionCallee.__ejt_i_enter(Integer.MAX_VALUE - 1, Object.class, "x.Target", "run", "(I)I", null, new Object[] {5});
        InterceptionRegistry.onInvoke(method.getId(), Object.class, "x/Annotated", "call", "()V", null, new Object[0]);
        assertEquals(List.of("enter run 4", "exit 8", "exception boom", "invoke call"), events);
        assertTrue(InterceptionCallee.isInterceptedClass(id, "x/Target"));
        assertFalse(InterceptionCallee.isInterceptedClass(other.getInterceptorId(), "x/Target"));
        assertTrue(InterceptionRegistry.isInterceptedClass(method.getId(), "x/Annotated", "call"));
    }
}
