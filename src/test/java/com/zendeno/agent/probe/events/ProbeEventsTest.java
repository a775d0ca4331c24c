package com.zendeno.agent.probe.events;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.CircularEventList;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.api.agent.probe.*;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Events and control objects of a probe as the shared probe machinery records, writes and reads them. */
class ProbeEventsTest {

    static final int VERSION = 38;

    static final DescriptorTable DESCRIPTORS = new DescriptorTable() {
        public Descriptor getDescriptorByName(String name) {
            return null;
        }

        public Descriptor getDescriptorById(int id) {
            return new Descriptor(id, "read back");
        }
    };

    /** The meta data of a file-like probe: open, read (custom type 0, with additional data), close. */
    static MetaDataImpl files() {
        return (MetaDataImpl) ((MetaDataImpl) ProbeMetaData.create("Files").events(true).controlObjectView(true)
                .recordOnStartup(true).customTypeNames(new String[]{"read"}).addAdditionalData("bytes", DataType.INT)
                .addAdditionalData("eof", DataType.BOOLEAN).addAdditionalControlObjectData("path", DataType.STRING, true))
                .eventType(EventKind.FLEXIBLE);
    }

    @Test
    void eventsOfAControlObjectAreWrittenAndReadBack() throws Exception {
        MetaDataImpl metaData = files();
        ProbeInterceptorContext context = ProbeTestSupport.custom(metaData);
        Object file = new Object();
        context.addEvent(context.openCodedEvent("data.txt", file, 0, new Object[]{"/tmp/data.txt"}));
        context.startCustomState(file, 0);
        ProbeEvent read = context.createCustomEvent("data.txt", 0, file).additionalData(new Object[]{7, Boolean.TRUE});
        context.addEvent(read);
        assertEquals("data.txt", context.getOpenEventDescription(file));

        // the close as FileProbe/SocketProbe make it: openEventFor (a close event) plus addEvent
        PrimaryProbeEvent close = (PrimaryProbeEvent) context.openEventFor(file);
        context.addEvent(close);
        ControlObject controlObject = close.getControlObject();
        assertNotNull(controlObject);
        assertEquals(controlObject.getId(), read.getControlObjectId());
        assertTrue(controlObject.isClosed());
        assertEquals(2, ((BaseProbeEvent) context.closeNamedEvent("data.txt")).getType());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        MetaDataHeader.write(metaData, out);
        ((BaseProbeEvent) read).writeFields(out, null, metaData, new HashSet());
        controlObject.write(out, metaData, new HashSet(), false);
        byte[] written = bytes.toByteArray();

        ProfileDataInput in = new ProfileDataInput(new ByteArrayInputStream(written));
        MetaDataHeader header = new MetaDataHeader(in, VERSION);
        BaseProbeEvent readBack = BaseProbeEvent.read(in, null, DESCRIPTORS, header, VERSION);
        assertEquals(10, readBack.getType());
        assertEquals(controlObject.getId(), readBack.getControlObjectId());
        assertEquals(((BaseProbeEvent) read).getProbeDescriptor().getId(), readBack.getProbeDescriptor().getId());
        assertArrayEquals(new Object[]{7, Boolean.TRUE}, readBack.getAdditionalData());

        int objectStart = written.length - in.available();
        ControlObject objectBack = new ControlObject();
        objectBack.read(in, DESCRIPTORS, header, VERSION);
        assertEquals(0, in.available());
        assertEquals(controlObject.getId(), objectBack.getId());
        assertTrue(objectBack.isClosed());
        // state follows the id: closed (3), not the custom state 10 the read left
        ProfileDataInput state = new ProfileDataInput(new ByteArrayInputStream(written, objectStart + 4, 4));
        assertEquals(3, state.readInt());
        assertTrue(objectBack.toString().contains("/tmp/data.txt"), objectBack.toString());
    }

    @Test
    void mergedEventListKeepsItsOwnEventsBeforeTheMergedOnes() {
        List<BaseProbeEvent> events = new ArrayList<>();
        CircularEventList list = new CircularEventList(3);
        CircularEventList source = new CircularEventList(3);
        for (int i = 0; i < 4; i++) {
            events.add(new PrimaryProbeEvent(i));
            (i < 2 ? list : source).add(events.get(i));
        }
        list.mergeFrom(source);
        List<Object> newestFirst = new ArrayList<>();
        list.forEach(newestFirst::add);
        assertEquals(List.of(events.get(3), events.get(2), events.get(1)), newestFirst);
    }

    /** A probe with telemetries: the open control objects are counted, the probe fills its own values. */
    static class SocketsProbe extends ProbeTestSupport.TestProbe implements TelemetryProbe {
        SocketsProbe() {
            super(files().telemetry(true).addOpenControlObjectTelemetry("Open sockets").addCustomTelemetry("Queued", Unit.PLAIN, 1f));
        }

        public void fillTelemetryData(ProbeContext context, int[] data) {
            data[0] = 42;
        }
    }

    /** The last value of each telemetry of the context after a sample. */
    static int[] sample(ProbeInterceptorContext context) throws Exception {
        ProbeHandler.doSampling();
        ProbeHandler.doSampling();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        context.getCollector().writeTelemetry(new DataOutputStream(bytes), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.readInt();
        int[] last = new int[in.readInt()];
        for (int i = 0; i < last.length; i++) {
            int size = in.readInt();
            for (int j = 0; j < size; j++) {
                last[i] = in.readInt();
            }
        }
        return last;
    }

    @Test
    void telemetryCountsOpenControlObjectsAndTakesProbeValues() throws Exception {
        ProbeInterceptorContext context = ProbeRegistry.createProbeFor(new SocketsProbe());
        Object socket = new Object();
        context.addEvent(context.createOpenEvent("localhost:1", socket));
        assertArrayEquals(new int[]{1, 42}, sample(context));
        context.addEvent(context.openEventFor(socket));
        assertArrayEquals(new int[]{0, 42}, sample(context));

        // a telemetry read back from a snapshot (index 0) is the same key as the probe's own
        TelemetryDescriptor own = new TelemetryDescriptor(1, 2, "Queued", Unit.PLAIN, 1f, "", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        own.write(new DataOutputStream(bytes));
        TelemetryDescriptor readBack = TelemetryDescriptor.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), VERSION);
        assertEquals(own, readBack);
        assertEquals(own.hashCode(), readBack.hashCode());
    }
}
