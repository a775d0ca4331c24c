/*
 * Rebuilds a collector's state from a serialized stream rather than from live interception. read()
 * fills the inherited structures (entriesById, pendingEvents, primaryEvents, telemetries,
 * finishedInfos) and this class's own payload list and tag map, section by section in a fixed
 * order that must match the writer. Some sections appear only from certain stream versions. After
 * reading, getPayloads and getTagForId serve the loaded data, and recordPayload appends to the
 * same list.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.TypedCompositePayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.EntryList;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetricTracker;
import com.zendeno.agent.util.collections.IdMapper;
import com.zendeno.agent.util.collections.PendingQueue;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;
import com.zendeno.api.agent.probe.Probe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SnapshotReader extends PayloadCollector {
    /**
     * Holds payloads read from the stream as well as those passed to recordPayload; getPayloads
     * hands out this list itself.
     */
    private List readPayloads = new ArrayList();
    /**
     * Maps an int id to a Long tag value; it is filled only from streams of version 38 or later.
     */
    private DefinitionMap longValues = new DefinitionTable();

    public SnapshotReader(Probe probe, MetaDataImpl metaData, ProbeInterceptorContext context) {
        super(probe, metaData, context, new HashMap());
    }

    @Override
    public void recordPayload(BasePayloadInfo payload) {
        readPayloads.add(payload);
    }

    @Override
    public long getTagForId(int longTagId) {
        // Returns 0 when the id was never read, for example with a stream older than version 38.
        Long i = (Long) longValues.get(longTagId);
        return i == null ? 0L : i.longValue();
    }

    public void read(ProfileDataInput in, IdMapper idMapper, DescriptorTable descriptorTable, int version) throws IOException {
        // A fresh queue and list on each call, so events from an earlier read are not kept in
        // them.
        pendingEvents = new PendingQueue();
        primaryEvents = new EntryList();

        MetaDataHeader header = new MetaDataHeader(in, version);

        // Each section is a list in which a true boolean precedes every element and a false ends
        // it.
        while (in.readBoolean()) {
            ControlObject obj = new ControlObject();
            obj.read(in, descriptorTable, header, version);
            entriesById.put(obj.getKey(), obj);
        }
        while (in.readBoolean()) {
            ControlObject obj = new ControlObject();
            obj.read(in, descriptorTable, header, version);
            pendingEvents.add(obj);
        }
        while (in.readBoolean()) {
            BaseProbeEvent event = BaseProbeEvent.read(in, idMapper, descriptorTable, header, version);
            primaryEvents.add(event);
        }
        // From version 38 a leading boolean says whether the tag section is present at all; older
        // streams have no such section.
        if (version >= 38) {
            if (in.readBoolean()) {
                while (in.readBoolean()) {
                    int id = in.readInt();
                    long value = in.readLong();
                    longValues.put(id, Long.valueOf(value));
                }
            }
        }
        sumGroupIndex = in.readInt();
        telemetries = readTelemetries(in);
        // Metric trackers are part of the stream only from version 32.
        if (version >= 32) {
            while (in.readBoolean()) {
                finishedInfos.add(new MetricTracker(in, version));
            }
        }
        while (in.readBoolean()) {
            // The header flag picks composite payloads, which can carry secondaries, or plain
            // typed ones.
            TypedPayloadInfo payload = header.isSecondaryPayloads() ? new TypedCompositePayloadInfo() : new TypedPayloadInfo();
            payload.readFromStream(in, idMapper, descriptorTable, version);
            readPayloads.add(payload);
        }
    }

    @Override
    public Collection getPayloads() {
        return readPayloads;
    }
}
