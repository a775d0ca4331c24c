package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.structures.PayloadRingBuffer;
import com.zendeno.api.agent.probe.ProbeMetaData;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** Call-tree payloads: the rings that hold them per call tree and PayloadMerger's summaries over several rings. */
class PayloadMergeTest {


    static Map<String, Integer> counts(Collection<?> payloads) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Object payload : payloads) {
            counts.merge(String.valueOf(((BasePayloadInfo) payload).getDescription()), ((BasePayloadInfo) payload).getCount(), Integer::sum);
        }
        return counts;
    }

    @Test
    void payloadsOfSeveralCallTreesMergeIntoSummaries() throws Exception {
        ProbeInterceptorContext context = ProbeTestSupport.custom(ProbeMetaData.create("Merged").payload(true).recordOnStartup(true));
        Map<Integer, PayloadRingBuffer> rings = new HashMap<>();
        rings.put(1, new PayloadRingBuffer(2));
        rings.put(2, new PayloadRingBuffer(2));
        List<BasePayloadInfo> added = new ArrayList<>();
        for (String[] entry : new String[][]{{"1", "q"}, {"2", "q"}, {"2", "r"}}) {
            BasePayloadInfo payload = (BasePayloadInfo) context.createPayloadInfo(entry[1]).calculateTime(context);
            rings.get(Integer.valueOf(entry[0])).addPayload(payload, null);
            added.add(payload);
        }
        Class<?> mergerClass = Class.forName("com.zendeno.agent.probe.PayloadMerger");
        Constructor<?> constructor = mergerClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object merger = constructor.newInstance();
        Method select = mergerClass.getMethod("select", Map.class, int[].class);
        select.setAccessible(true);

        Collection<?> summaries = (Collection<?>) select.invoke(merger, rings, new int[]{1, 2});
        assertEquals("{q=2, r=1}", counts(summaries).toString());
        assertEquals(2, summaries.size());
        assertTrue(summaries.stream().allMatch(s -> s instanceof PayloadSummary));
        for (BasePayloadInfo payload : added) {
            assertEquals(1, payload.getCount(), "the ring's own payloads stay as they were");
        }
        // one ring: its payloads as they are
        assertEquals("{q=1, r=1}", counts((Collection<?>) select.invoke(merger, rings, new int[]{2})).toString());

        // a full ring merges the payload it drops into its earlier-calls entry, so no call is lost
        BasePayloadInfo third = (BasePayloadInfo) context.createPayloadInfo("s").calculateTime(context);
        rings.get(2).addPayload(third, null);
        Collection<?> afterOverflow = (Collection<?>) select.invoke(merger, rings, new int[]{2});
        assertEquals(3, afterOverflow.size());
        assertEquals(3, counts(afterOverflow).values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(afterOverflow.contains(third));
        assertTrue(afterOverflow.contains(added.get(2)), "the oldest payload is dropped, the newer one stays");
    }

    @Test
    void aCloneKeepsItsOwnEventsAndAPlainDescriptionIsWritten() throws Exception {
        ProbeInterceptorContext context = ProbeTestSupport.custom(ProbeMetaData.create("Composite").payload(true).recordOnStartup(true));
        CompositePayloadInfo payload = new CompositePayloadInfo(context, "op");
        payload.addEntry(new SecondaryProbeEvent(1, payload));
        CompositePayloadInfo clone = (CompositePayloadInfo) payload.clone();
        payload.addEntry(new SecondaryProbeEvent(2, payload));
        assertEquals(1, clone.getExtras().size());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new MementoPayloadInfo("plain", null, 1).write(new DataOutputStream(bytes));
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 2, 4)).readInt());
    }
}
