package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** PM1: statements, prepared statements and batches on an in-memory H2 database. */
class JdbcProbeTest {

    static Connection connect(String name) throws Throwable {
        Driver driver = new org.h2.Driver();
        Connection conn = driver.connect("jdbc:h2:mem:" + name, new Properties());
        PM1Callee.__ejt_i_exit_connect(conn, driver.getClass());
        return conn;
    }

    static PreparedStatement prepare(Connection conn, String sql) throws Throwable {
        PM1Callee.__ejt_i_enter_prepare(conn.getClass(), conn, sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        PM1Callee.__ejt_i_exit_prepare(ps, conn.getClass());
        return ps;
    }

    static void execute(Statement st, String sql) throws Throwable {
        PM1Callee.__ejt_i_enter_execute(st.getClass(), st, sql);
        try {
            st.execute(sql);
        } catch (SQLException e) {
            PM1Callee.__ejt_i_exception_execute(e, st.getClass());
            throw e;
        }
        PM1Callee.__ejt_i_exit_execute(st.getClass());
    }

    /** The probe's settings as the XML config sets them. */
    static void recordParameters(boolean on) throws Exception {
        XMLElement config = new XMLElement();
        config.parseFromReader(new StringReader("<config><probes><probe name=\"builtin.JdbcProbe\" preparedStatementParameters=\""
                + on + "\"/></probes></config>"));
        ProbeHandler.updateProbeConfig(config, true);
    }

    /** Payload description -> count of executions. */
    static Map<String, Integer> counts(PayloadCollector collector) {
        Map<String, Integer> result = new HashMap<>();
        for (Object payload : collector.getPayloads()) {
            result.put(((BasePayloadInfo) payload).getDescription(), ((BasePayloadInfo) payload).getCount());
        }
        return result;
    }

    @Test
    void statementsPreparedStatementsAndBatches() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.JdbcProbe");
        Connection conn = connect("jdbc1");
        Statement st = conn.createStatement();
        execute(st, "create table t(id int, name varchar(20))");

        PreparedStatement ps = prepare(conn, "insert into t values(?, ?)");
        PM1Callee.__ejt_i_enter_setInt(ps.getClass(), ps, 1, 7);
        ps.setInt(1, 7);
        PM1Callee.__ejt_i_enter_setObject(ps.getClass(), ps, 2, "seven");
        ps.setString(2, "seven");
        PM1Callee.__ejt_i_enter_execPrep(ps.getClass(), ps);
        ps.executeUpdate();
        PM1Callee.__ejt_i_exit_execPrep(ps.getClass());

        for (int i = 0; i < 3; i++) {
            PM1Callee.__ejt_i_enter_setInt(ps.getClass(), ps, 1, i);
            ps.setInt(1, i);
            PM1Callee.__ejt_i_enter_setNull(ps.getClass(), ps, 2);
            ps.setNull(2, java.sql.Types.VARCHAR);
            PM1Callee.__ejt_i_enter_addBatchPrep(ps.getClass(), ps);
            ps.addBatch();
        }
        PM1Callee.__ejt_i_enter_execBatch(ps.getClass(), ps);
        ps.executeBatch();
        PM1Callee.__ejt_i_exit_execBatch(ps.getClass());

        Map<String, Integer> payloads = counts(collector);
        assertEquals(1, payloads.get("create table t(id int, name varchar(20))"), payloads.toString());
        assertEquals(4, payloads.get("insert into t values(?, ?)"), "one execution and a batch of 3: " + payloads);

        assertNotNull(FileProbeTest.controlObject(collector, conn), "connection opened");
        PM1Callee.__ejt_i_enter_close(conn.getClass(), conn);
        conn.close();
        assertTrue(FileProbeTest.controlObject(collector, conn).isClosed());
    }

    /** Parameters recorded when the setting is on, batches of plain statements, cleared batches, failures, nesting. */
    @Test
    void parametersBatchesFailuresAndNesting() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.JdbcProbe");
        recordParameters(true);
        try (Connection conn = connect("jdbc2"); Statement st = conn.createStatement()) {
            execute(st, "create table u(id int, name varchar(20))");
            PreparedStatement ps = prepare(conn, "select * from u where id = ? and name = ?");
            PM1Callee.__ejt_i_enter_setLong(ps.getClass(), ps, 1, 5L);
            ps.setLong(1, 5L);
            PM1Callee.__ejt_i_enter_setObject(ps.getClass(), ps, 2, "x");
            ps.setString(2, "x");
            PM1Callee.__ejt_i_enter_execPrep(ps.getClass(), ps);
            ps.executeQuery();
            PM1Callee.__ejt_i_exit_execPrep(ps.getClass());

            for (int i = 1; i <= 2; i++) {
                PM1Callee.__ejt_i_enter_setInt(ps.getClass(), ps, 1, i);
                PM1Callee.__ejt_i_enter_setNull(ps.getClass(), ps, 2);
                PM1Callee.__ejt_i_enter_addBatchPrep(ps.getClass(), ps);
            }
            PM1Callee.__ejt_i_enter_execBatch(ps.getClass(), ps);
            PM1Callee.__ejt_i_exit_execBatch(ps.getClass());

            // a cleared batch is forgotten; the next one holds only what was added after
            PM1Callee.__ejt_i_enter_addBatch(st.getClass(), st, "insert into u values(9, 'z')");
            PM1Callee.__ejt_i_enter_clearBatch(st.getClass(), st);
            PM1Callee.__ejt_i_enter_addBatch(st.getClass(), st, "insert into u values(1, 'a')");
            PM1Callee.__ejt_i_enter_addBatch(st.getClass(), st, "insert into u values(2, 'b')");
            PM1Callee.__ejt_i_enter_execBatch(st.getClass(), st);
            PM1Callee.__ejt_i_exit_execBatch(st.getClass());

            // a failing statement records nothing and leaves no state behind
            assertThrows(SQLException.class, () -> execute(st, "select * from missing"));
            // a statement executed inside another (a driver calling itself) counts once, as the outer one
            PM1Callee.__ejt_i_enter_execute(st.getClass(), st, "select 1");
            execute(st, "select 2");
            PM1Callee.__ejt_i_exit_execute(st.getClass());
            execute(st, "select 3");
        } finally {
            recordParameters(false);
        }
        Map<String, Integer> payloads = counts(collector);
        assertEquals(1, payloads.get("select * from u where id = ? and name = ? [1: 5; 2: x]"), payloads.toString());
        assertEquals(2, payloads.get("select * from u where id = ? and name = ? [1: 1; 2: null] [1: 2; 2: null]"), payloads.toString());
        assertEquals(1, payloads.get("insert into u values(1, 'a'); insert into u values(2, 'b')"), payloads.toString());
        assertFalse(payloads.containsKey("select * from missing"), payloads.toString());
        assertFalse(payloads.containsKey("select 2"), payloads.toString());
        assertEquals(1, payloads.get("select 1"), payloads.toString());
        assertEquals(1, payloads.get("select 3"), payloads.toString());
    }

    /** Literals of SQL text replaced by '?': strings (with escapes), numbers in their forms, not names. */
    @Test
    void literalMasker() {
        assertEquals("select * from t1 where a = ? and b = ? or c in (?, ?, ?)",
                LiteralMasker.maskLiterals("select * from t1 where a = 'it''s' and b = -1.5e3 or c in (0x1F, .5, 7d)", false));
        assertEquals("update t set s = ? where x = \"q 1\"", LiteralMasker.maskLiterals("update t set s = 'a\\'b' where x = \"q 1\"", false));
        assertEquals("update t set s = ? where x = ?", LiteralMasker.maskLiterals("update t set s = 'a' where x = \"q 1\"", true));
        assertEquals("select a1, b2c from t where d=?", LiteralMasker.maskLiterals("select a1, b2c from t where d=12", false));
        assertEquals("select x from y", LiteralMasker.maskLiterals("select x from y", false));
    }
}
