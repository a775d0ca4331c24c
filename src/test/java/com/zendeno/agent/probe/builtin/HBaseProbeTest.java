package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM37Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScannerCallable;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.WhileMatchFilter;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zendeno.agent.probe.builtin.FileProbeTest.field;
import static com.zendeno.agent.probe.builtin.MongoProbeTest.events;
import static org.junit.jupiter.api.Assertions.*;

/** PM37: hbase-client 0.98 table, get, scan, filter and scanner objects; no cluster. */
class HBaseProbeTest {

    /** An HTable as the client holds it (the cluster connection it would open is left out). */
    static HTable table(String name, List<Row> writeBuffer) throws Exception {
        Constructor<HTable> c = HTable.class.getDeclaredConstructor();
        c.setAccessible(true);
        HTable table = c.newInstance();
        field(HTable.class, "tableName").set(table, TableName.valueOf(name));
        field(HTable.class, "writeAsyncBuffer").set(table, writeBuffer);
        return table;
    }

    @Test
    void tableOperationsAndScanner() throws Throwable {
        String version = System.getProperty("java.version"); // HBase 0.98's ClassSize reads only 1.x versions
        System.setProperty("java.version", "1.8.0");
        try {
            Class.forName("org.apache.hadoop.hbase.util.ClassSize");
        } finally {
            System.setProperty("java.version", version);
        }
        PayloadCollector collector = ProbeTestSupport.record("builtin.HbaseProbe");
        events(collector);
        List<Row> buffer = new ArrayList<>(Arrays.asList(new Put("r1".getBytes()), new Put("r2".getBytes())));
        List<Get> gets = Arrays.asList(new Get("r1".getBytes()), new Get("r2".getBytes()));
        HTable users = table("users", buffer);
        Object conf = Class.forName("org.apache.hadoop.conf.Configuration").getConstructor(boolean.class).newInstance(false);
        HConnection connection = (HConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HConnection.class},
                (proxy, method, args) -> method.getName().equals("getConfiguration") ? conf : null);
        Scan scan = new Scan("a".getBytes()).setFilter(new FilterList(new PrefixFilter("a".getBytes()), new WhileMatchFilter(new PageFilter(10))));
        ScannerCallable scanner = new ScannerCallable(connection, TableName.valueOf("users"), scan, null, null);
        long[] stats = new long[2];
        synchronized (field(PayloadCollector.class, "lock").get(collector)) { // keeps the sampler from taking the telemetry
            PM37Callee.probe.collect(null, stats);
            PM37Callee.__ejt_i_enter_put(HTable.class, users);
            PM37Callee.__ejt_i_exit_put(HTable.class);
            // HTable.get(List) runs batch inside: one operation
            PM37Callee.__ejt_i_enter_batch_1(HTable.class, users, gets);
            PM37Callee.__ejt_i_enter_batch_0(HTable.class, users, gets);
            PM37Callee.__ejt_i_exit_batch_0(HTable.class);
            PM37Callee.__ejt_i_exit_batch_1(HTable.class);
            PM37Callee.__ejt_i_enter_scanner(ScannerCallable.class, scanner);
            PM37Callee.__ejt_i_exit_scanner(null, ScannerCallable.class);
            PM37Callee.__ejt_i_enter_scanner(ScannerCallable.class, scanner);
            PM37Callee.__ejt_i_exit_scanner(new Result[]{new Result(), new Result()}, ScannerCallable.class);
            PM37Callee.__ejt_i_enter_scanner(ScannerCallable.class, scanner);
            PM37Callee.__ejt_i_exit_scanner(new Result[0], ScannerCallable.class);
            PM37Callee.probe.collect(null, stats);
        }
        String scanText = "[users] START_ROW, FILTER (PrefixFilter AND WhileMatchFilter {PageFilter})";
        assertEquals(Arrays.asList("[users] PUT 2 operations", "[users] GET 2 operations", scanText, "2 rows"), events(collector));
        assertEquals(Arrays.asList("Modify: [users] PUT", "Query: [users] GET", "Scanner fetch: " + scanText, "Scanner open: " + scanText),
                ProbeTestSupport.payloads(collector).stream().sorted().toList());
        assertEquals(4, stats[0], "executed operations (an empty fetch is none)");
    }
}
