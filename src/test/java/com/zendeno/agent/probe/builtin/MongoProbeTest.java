package com.zendeno.agent.probe.builtin;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBEncoder;
import com.mongodb.DBObject;
import com.mongodb.DBPort;
import com.mongodb.DefaultDBEncoder;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.PM35Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.probe.structures.CircularEventList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static com.zendeno.agent.probe.builtin.FileProbeTest.field;
import static org.junit.jupiter.api.Assertions.*;

/** PM35: mongo-java-driver 2.14 collection, query and message objects; no server is contacted for them. */
class MongoProbeTest {

    static MongoClient client;
    static DBCollection people;

    @BeforeAll
    static void collection() throws Exception {
        // loopback, nothing listens there: the driver's monitor only fails to connect in the background
        client = new MongoClient(new ServerAddress("127.0.0.1", 1));
        people = client.getDB("test").getCollection("people");
    }

    @AfterAll
    static void close() {
        client.close();
    }

    /** The event texts the probe added on this thread since the last call. */
    static List<String> events(PayloadCollector collector) {
        List<String> texts = new ArrayList<>();
        CircularEventList list = ZendeNoThreadManager.getZendeNoThreadManager().getAndResetEvents(collector);
        for (Iterator it = list == null ? null : list.iterator(); it != null && it.hasNext(); ) {
            texts.add(0, String.valueOf(((BaseProbeEvent) it.next()).getDescriptor())); // the list gives the newest first
        }
        return texts;
    }

    @Test
    void findWithNestedWireCall() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.MongoDbProbe");
        events(collector);
        DBObject query = new BasicDBObject("name", "Ann").append("age", new BasicDBObject("$gt", 30));
        long[] stats = new long[2];
        synchronized (field(PayloadCollector.class, "lock").get(collector)) { // keeps the sampler from taking the telemetry
            PM35Callee.probe.collect(null, stats);
            PM35Callee.__ejt_i_enter_queryOp_0(people.getClass(), people, query);
            // the driver sends the query through DBPort.go: nested, not a second operation
            Class opCode = Class.forName("com.mongodb.OutMessage$OpCode");
            Constructor c = Class.forName("com.mongodb.OutMessage").getDeclaredConstructor(DBCollection.class, opCode, DBEncoder.class, DBObject.class);
            c.setAccessible(true);
            Object message = c.newInstance(people, Enum.valueOf(opCode, "OP_QUERY"), DefaultDBEncoder.FACTORY.create(), query);
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            DBPort port = new DBPort(new ServerAddress("127.0.0.1", server.getLocalPort()));
            PM35Callee.__ejt_i_enter_go(DBPort.class, port, message, people);
            PM35Callee.__ejt_i_exit_go(DBPort.class);
            PM35Callee.__ejt_i_exit_queryOp_0(people.getClass());
            // a wire call of its own: the op code gives the type
            message = c.newInstance(people, Enum.valueOf(opCode, "OP_DELETE"), DefaultDBEncoder.FACTORY.create(), new BasicDBObject("age", 1));
            PM35Callee.__ejt_i_enter_go(DBPort.class, port, message, people);
            PM35Callee.__ejt_i_exit_go(DBPort.class);
            port.close();
            server.close();
            PM35Callee.probe.collect(null, stats);
        }
        assertEquals(Arrays.asList("Delete: [people] {age: 1}", "Query: [people] find {name: ?, age: {$gt: ?}}"),
                ProbeTestSupport.payloads(collector).stream().sorted().toList());
        assertEquals(Arrays.asList("[people] find {name: ?, age: {$gt: ?}}", "[people] {age: 1}"), events(collector));
        assertEquals(2, stats[0], "executed operations");
        assertTrue(stats[1] >= 0, "average time");
    }

    /** Operation types, masking of values (flags of commands stay), values kept with keepPrimitiveData. */
    @Test
    void operationKindsAndMasking() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.MongoDbProbe");
        events(collector);
        DBObject query = new BasicDBObject("name", "Ann");
        PM35Callee.__ejt_i_enter_findAndModify(people.getClass(), people, query, true);
        PM35Callee.__ejt_i_exit_findAndModify(people.getClass());
        PM35Callee.__ejt_i_enter_insert(people.getClass(), people, Arrays.asList(query, new BasicDBObject("name", "Bob")));
        PM35Callee.__ejt_i_exit_insert(people.getClass());
        PM35Callee.__ejt_i_enter_command(com.mongodb.DB.class, people.getDB(), new BasicDBObject("ping", 1).append("comment", "x"));
        PM35Callee.__ejt_i_exit_command(com.mongodb.DB.class);
        assertEquals(Arrays.asList("[people] findAndModify {name: ?}", "[people] insert 2 documents",
                "[$cmd] {ping: 1, comment: ?}"), events(collector));
        assertTrue(ProbeTestSupport.payloads(collector).containsAll(Arrays.asList("Delete: [people] findAndModify {name: ?}",
                "Insert: [people] insert", "Query: [$cmd] {ping: 1, comment: ?}")), ProbeTestSupport.payloads(collector).toString());

        MongoProbeConfig settings = new MongoProbeConfig();
        settings.setKeepPrimitiveData(true);
        PM35Callee.probe.setConfiguration(settings, ToggleState.UNCHANGED, true);
        try {
            collector.clearPayloads();
            PM35Callee.__ejt_i_enter_queryOp_2(people.getClass(), people, query);
            PM35Callee.__ejt_i_exit_queryOp_2(people.getClass());
        } finally {
            PM35Callee.probe.setConfiguration(new MongoProbeConfig(), ToggleState.UNCHANGED, true);
        }
        assertEquals(Arrays.asList("[people] { \"name\" : \"Ann\"}"), events(collector), "event keeps the values");
        assertEquals(Arrays.asList("Delete: [people] {name: ?}"), ProbeTestSupport.payloads(collector), "payload stays masked");
    }
}
