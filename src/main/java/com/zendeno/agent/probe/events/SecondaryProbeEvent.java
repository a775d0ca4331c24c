/*
 * Secondary payload event attached to a primary event. It reuses the inherited startTime field to
 * hold the payload type, so getPayloadType casts it back, getStartTime reports 0, and the
 * inherited writeFields serialises the type in the start-time slot; its control object id is
 * always 0. The stream constructor reads its own type byte before the shared fields, matching the
 * type byte that writeFields writes first.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.util.collections.IdMapper;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryProbeEvent extends BaseProbeEvent {
    public SecondaryProbeEvent(int type, BasePayloadInfo source) {
        super(type);
        startTime = source.getType();
        callTreeId = source.getCallTreeId();
        threadId = source.getThreadManagerId();
        duration = source.getTime(4);
        descriptor = source.getDescriptor();
    }


    public SecondaryProbeEvent(DataInput dataInput, IdMapper idMapper, DescriptorTable descriptorTab, MetaDataHeader header, int version) throws IOException {
        type = dataInput.readByte();
        readFields(dataInput, idMapper, descriptorTab, header, version);
    }


    public int getPayloadType() {
        return (int) startTime;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public int getControlObjectId() {
        return 0;
    }

    @Override
    public String toString() {
        return "SecondaryEvent{" +
                "payloadType=" + getPayloadType() +
                ", type=" + type +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", duration=" + duration +
                '}';
    }
}
