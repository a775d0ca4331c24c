package com.zendeno.agent.probe.builtin;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.zendeno.agent.callee.PM36Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import static com.zendeno.agent.probe.builtin.FileProbeTest.field;
import static com.zendeno.agent.probe.builtin.MongoProbeTest.events;
import static org.junit.jupiter.api.Assertions.*;

/** PM36: cassandra-driver-core 2.0 statements (simple and bound), no cluster. */
class CassandraProbeTest {

    static final String INSERT = "INSERT INTO users (id, name) VALUES (?, ?)";

    /** A driver PreparedStatement as Session.prepare returns it, built from its parts. */
    static PreparedStatement prepared() throws Exception {
        Class cd = Class.forName("com.datastax.driver.core.ColumnDefinitions");
        Object empty = field(cd, "EMPTY").get(null);
        Class digest = Class.forName("com.datastax.driver.core.MD5Digest");
        java.lang.reflect.Method wrap = digest.getMethod("wrap", byte[].class);
        wrap.setAccessible(true);
        Object id = wrap.invoke(null, new byte[16]);
        Constructor idc = Class.forName("com.datastax.driver.core.PreparedId").getDeclaredConstructor(digest, cd, cd, int[].class);
        idc.setAccessible(true);
        Constructor psc = Class.forName("com.datastax.driver.core.DefaultPreparedStatement").getDeclaredConstructor(idc.getDeclaringClass(), String.class, String.class);
        psc.setAccessible(true);
        return (PreparedStatement) psc.newInstance(idc.newInstance(id, empty, empty, new int[0]), INSERT, "ks");
    }

    @Test
    void simpleAndBoundStatements() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.CassandraProbe");
        events(collector);
        SimpleStatement select = new SimpleStatement("SELECT * FROM users");
        BoundStatement bound = new BoundStatement(prepared());
        long[] stats = new long[2];
        synchronized (field(PayloadCollector.class, "lock").get(collector)) { // keeps the sampler from taking the telemetry
            PM36Callee.probe.collect(null, stats);
            // Session.execute runs executeAsync inside: one operation
            PM36Callee.__ejt_i_enter_execute_0(Session.class, null, select);
            PM36Callee.__ejt_i_enter_execute_1(Session.class, null, select);
            PM36Callee.__ejt_i_exit_execute_1(Session.class);
            PM36Callee.__ejt_i_exit_execute_0(Session.class);
            PM36Callee.__ejt_i_enter_execute_1(Session.class, null, bound);
            PM36Callee.__ejt_i_exit_execute_1(Session.class);
            PM36Callee.probe.collect(null, stats);
        }
        assertEquals(Arrays.asList("Prepared statement execution: [Async] " + INSERT, "Statement execution: SELECT * FROM users"),
                ProbeTestSupport.payloads(collector).stream().sorted().toList());
        assertEquals(Arrays.asList("SELECT * FROM users", "[Async] " + INSERT), events(collector));
        assertEquals(2, stats[0], "executed statements");
    }

    /** A statement that outlives a stop of recording, or began before it started, leaves the depth balanced. */
    @Test
    void depthAcrossRecordingSwitches() throws Throwable {
        SimpleStatement select = new SimpleStatement("SELECT name FROM users");
        PayloadCollector collector = ProbeTestSupport.record("builtin.CassandraProbe");
        PM36Callee.__ejt_i_enter_execute_0(Session.class, null, select);
        com.zendeno.agent.Agent.setProbeRecording("builtin.CassandraProbe", false, true, false);
        PM36Callee.__ejt_i_exit_execute_0(Session.class);
        PM36Callee.__ejt_i_enter_execute_0(Session.class, null, select);
        collector = ProbeTestSupport.record("builtin.CassandraProbe");
        PM36Callee.__ejt_i_exit_execute_0(Session.class);
        assertEquals(0, ProbeTestSupport.payloads(collector).size());
        PM36Callee.__ejt_i_enter_execute_0(Session.class, null, select);
        PM36Callee.__ejt_i_exit_execute_0(Session.class);
        assertEquals(Arrays.asList("Statement execution: SELECT name FROM users"), ProbeTestSupport.payloads(collector));
    }
}
