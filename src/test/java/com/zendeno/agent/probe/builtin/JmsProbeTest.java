package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM2Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;

import javax.jms.Message;
import javax.jms.MessageListener;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** PM2: a message listener and a consumer's receive with ActiveMQ messages. */
class JmsProbeTest {

    static class Listener implements MessageListener {
        public void onMessage(Message message) {
        }
    }

    static ActiveMQTextMessage message(Object destination) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("hello");
        message.setJMSDestination((javax.jms.Destination) destination);
        return message;
    }

    @Test
    void listenerAndReceive() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.JmsProbe");
        Listener listener = new Listener();
        Message async = message(new ActiveMQTopic("prices"));
        PM2Callee.__ejt_i_enter_onMessage(Listener.class, listener, async);
        listener.onMessage(async);
        PM2Callee.__ejt_i_exit_onMessage(Listener.class);

        PM2Callee.__ejt_i_enter_receive(ActiveMQMessageConsumer.class, null);
        PM2Callee.__ejt_i_exit_receive(message(new ActiveMQQueue("orders")), ActiveMQMessageConsumer.class);

        Map<String, Integer> payloads = JdbcProbeTest.counts(collector);
        assertEquals(1, payloads.get("Destination: topic://prices"), payloads.toString());
        assertEquals(1, payloads.get("Destination: queue://orders"), payloads.toString());
    }

    /** Failures and calls through classes that are no listener/consumer record nothing and leave no state behind. */
    @Test
    void failuresAndForeignClasses() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.JmsProbe");
        PM2Callee.__ejt_i_enter_receive(ActiveMQMessageConsumer.class, null);
        PM2Callee.__ejt_i_exception_receive(new javax.jms.JMSException("closed"), ActiveMQMessageConsumer.class);
        PM2Callee.__ejt_i_enter_onMessage(Object.class, new Object(), message(new ActiveMQQueue("foreign")));
        PM2Callee.__ejt_i_exit_onMessage(Object.class);
        Listener listener = new Listener();
        PM2Callee.__ejt_i_enter_onMessage(Listener.class, listener, message(new ActiveMQQueue("failed")));
        PM2Callee.__ejt_i_exception_onMessage(new RuntimeException(), Listener.class);
        assertTrue(collector.getPayloads().isEmpty(), ProbeTestSupport.payloads(collector).toString());

        PM2Callee.__ejt_i_enter_onMessage(Listener.class, listener, message(null));
        PM2Callee.__ejt_i_exit_onMessage(Listener.class);
        assertEquals("[Destination: null]", ProbeTestSupport.payloads(collector).toString());
    }
}
