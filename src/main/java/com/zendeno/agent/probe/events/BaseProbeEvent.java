/*
 * Holds the fields common to every probe event and defines their binary layout. writeFields emits
 * the type byte, descriptor id, control object id, call tree id, a length-prefixed thread id,
 * start time, duration, throughput, tagged additional data ended by an end tag, and a counted list
 * of secondary events. read consumes the type byte, lets create pick the concrete subclass from
 * the header's event kind and secondary-payload flag, and readFields decodes the rest in the same
 * order. Data the base class does not store goes through no-op hooks that subclasses override.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.IdMapper;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class BaseProbeEvent implements ProbeEvent, Comparable {

    /**
     * Values for the type field, which writeFields emits as the event's first byte.
     */
    public static final int KIND_PLAIN = 0;
    public static final int KIND_TIMED = 1;
    public static final int KIND_COUNTED = 2;
    public static final int KIND_SPECIAL = 3;
    public static final int KIND_SECONDARY = 10;

    protected int type = KIND_PLAIN;
    protected Object descriptor;
    /**
     * Negative means the call tree is closed and Integer.MAX_VALUE marks a sentinel; serialisation
     * keeps the raw signed value.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;


    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    /**
     * Resolves the probe specs through the context's recorder; the result may be a Descriptor or
     * another object, which getProbeDescriptor then treats as having no id.
     */
    public BaseProbeEvent withDescriptor(ProbeInterceptorContext context, String probeSpecs) {
        descriptor = context.getRecorder().resolveCustom(probeSpecs);
        return this;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    public int getCallTreeId() {
        // Example: a stored -17 reads as id 17, and isCallTreeClosed returns true.
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    public boolean isCallTreeClosed() {
        return callTreeId < 0;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadManagerId) {
        threadId = threadManagerId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setTimestamp(long timeStampMicro) {
        startTime = timeStampMicro;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long time) {
        duration = time;
    }

    /**
     * This and the following defaults carry no data here; subclasses holding additional data,
     * throughput, control objects or secondary events override them, and readFields passes decoded
     * values through them.
     */
    public Object[] getAdditionalData() {
        return null;
    }

    @Override
    public ProbeEvent additionalData(Object[] args) {
        return this;
    }

    public int getThroughput() {
        return 0;
    }

    public BaseProbeEvent withThroughput(int numTimes) {
        return this;
    }

    public int getType() {
        return type;
    }

    public void setAmount(int throughput) {
    }

    public void setControlObjectId(int controlObjectId) {
    }

    public SecondaryProbeEvent[] getSecondaryEvents() {
        return null;
    }

    public BaseProbeEvent withSecondaryEvents(SecondaryProbeEvent[] events) {
        return this;
    }


    /**
     * Decodes everything after the type byte, which read or the SecondaryProbeEvent constructor
     * has already consumed, in exactly the order writeFields emits it; a change to one must be
     * mirrored in the other.
     */
    protected void readFields(DataInput dataInput, IdMapper idMapper, DescriptorTable descriptorTab,
                              MetaDataHeader header, int version) throws IOException {
        // type inserted separately
        descriptor = descriptorTab.getDescriptorById(dataInput.readInt());
        setControlObjectId(dataInput.readInt());
        callTreeId = dataInput.readInt();

        // The width byte picks a 4- or 8-byte id, matching the length prefix that writeFields puts
        // before the thread or snapshot id.
        byte threadIdSize = dataInput.readByte();
        if (threadIdSize == 4) {
            threadId = dataInput.readInt();
        } else if (threadIdSize == 8) {
            threadId = dataInput.readLong();
        }
        // The decoded id is passed through idMapper when one is supplied; with null it is kept as
        // read.
        if (idMapper != null) {
            threadId = idMapper.map(threadId);
        }
        startTime = dataInput.readLong();
        duration = dataInput.readLong();
        withThroughput(dataInput.readInt());
        additionalData(readAdditionalData(dataInput, header.getAdditionalDataCount()));
        // Streams below version 32 carry no secondary-event count, so nothing further is read for
        // them.
        if (version >= 32) {
            int numEvents = dataInput.readInt();
            if (numEvents > 0) {
                SecondaryProbeEvent[] events = new SecondaryProbeEvent[numEvents];
                for (int i = 0; i < events.length; i++) {
                    events[i] = new SecondaryProbeEvent(dataInput, idMapper, descriptorTab, header, version);
                }
                withSecondaryEvents(events);
            }
        }
    }


    /**
     * Reads one complete event: the type byte first, then a subclass chosen by create from the
     * header (never a dynamic variant), then the shared fields. Example: a DURATION header without
     * secondary payloads yields a DurationEvent.
     */
    public static BaseProbeEvent read(DataInput dataInput, IdMapper idMapper, DescriptorTable descriptorTab, MetaDataHeader header, int version) throws IOException {
        byte type = dataInput.readByte();
        BaseProbeEvent res = BaseProbeEvent.create(type, header.isSecondaryPayloads(), header.getEventType(), false);
        res.readFields(dataInput, idMapper, descriptorTab, header, version);
        return res;
    }

    /**
     * Only DURATION events may have secondary payloads; INSTANT or COUNTED with the flag set, or
     * any other kind including null, throws IllegalArgumentException. The dynamic flag selects the
     * dynamic variant, which for DURATION without secondary payloads is PrimaryProbeEvent.
     */
    public static BaseProbeEvent create(int type, boolean hasSecondaryPayloads, EventKind eventType, boolean dynamic) {
        BaseProbeEvent protoEvent;
        if (eventType == EventKind.DURATION) {
            if (hasSecondaryPayloads) {
                protoEvent = dynamic ? new DynamicSecondaryDurationEvent(type) : new SecondaryDurationEvent(type);
            } else {
                protoEvent = dynamic ? new PrimaryProbeEvent(type) : new DurationEvent(type);
            }
        } else if (eventType == EventKind.INSTANT) {
            if (hasSecondaryPayloads) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            protoEvent = dynamic ? new DynamicInstantEvent(type) : new InstantEvent(type);
        } else if (eventType == EventKind.COUNTED) {
            if (hasSecondaryPayloads) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            protoEvent = dynamic ? new DynamicCountedEvent(type) : new CountedEvent(type);
        } else {
            throw new IllegalArgumentException("unknown type " + eventType);
        }
        return protoEvent;
    }

    public Descriptor getProbeDescriptor() {
        // Only Descriptor instances have an id; any other descriptor object is serialised as id 0.
        return descriptor instanceof Descriptor ? (Descriptor) descriptor : null;
    }

    public void writeFields(DataOutput o, byte[] snapshotBuf, MetaDataImpl metaData, Set newlyUsedDescriptors) throws IOException {
        o.writeByte(type);

        Descriptor probeDescriptor = getProbeDescriptor();
        int descId = probeDescriptor == null ? 0 : probeDescriptor.getId();
        o.writeInt(descId);
        // Inactive descriptors used by this event are collected into the caller's set when one is
        // given; being a Set, it holds each at most once.
        if (newlyUsedDescriptors != null && probeDescriptor != null && !probeDescriptor.isActive()) {
            newlyUsedDescriptors.add(probeDescriptor);
        }
        o.writeInt(getControlObjectId());
        o.writeInt(callTreeId);

        // With a buffer, ProbeHandler.getSnapshotId fills it for this thread id and returns the
        // byte count, written as a one-byte prefix before those bytes; otherwise the prefix is 8,
        // followed by the raw long. write(int) emits only the low byte of the length.
        if (snapshotBuf != null) {
            int snapshotIdLen = ProbeHandler.getSnapshotId(snapshotBuf, threadId);
            o.write(snapshotIdLen);
            o.write(snapshotBuf, 0, snapshotIdLen);
        } else {
            o.write(8);
            o.writeLong(threadId);

        }
        o.writeLong(startTime);
        o.writeLong(duration);
        o.writeInt(getThroughput());
        // Without metadata there is no descriptor list, so only the end tag is written.
        writeAdditionalData(o, (metaData == null) ? null : metaData.getAdditionalData(), getAdditionalData());
        SecondaryProbeEvent[] events = getSecondaryEvents();
        // A zero count is written even without secondary events, which keeps readFields at version
        // 32 and later aligned.
        if (events == null) {
            o.writeInt(0);
        } else {
            o.writeInt(events.length);
            for (SecondaryProbeEvent event : events) {
                event.writeFields(o, snapshotBuf, metaData, newlyUsedDescriptors);
            }
        }
    }


    /**
     * Writes one tagged entry per additional-data descriptor, using the descriptor's declared type
     * rather than the value's own, then an end tag. A value that is missing because probeData is
     * shorter, is null, or does not match the declared type is written as a lone null tag. OBJECT
     * and both string kinds are written as toString text. Example: descriptors [INT, STRING] with
     * data [Integer 5] give the INT tag, 5, the null tag and the end tag. If either list is null,
     * only the end tag is written.
     */
    public static void writeAdditionalData(DataOutput dataOutput, List additionalDataDescriptions, Object[] probeData) throws IOException {
        if (additionalDataDescriptions != null && probeData != null) {
            for (int i = 0; i < additionalDataDescriptions.size(); i++) {
                final AdditionalDataDescriptor probeDataDescription = (AdditionalDataDescriptor) additionalDataDescriptions.get(i);
                final DataType expectedDataType = probeDataDescription.getDataType();

                boolean asString = expectedDataType == DataType.OBJECT || expectedDataType == DataType.STRING || expectedDataType == DataType.INTERNED_STRING;
                Object value = null;

                if (probeData.length > i) {
                    value = probeData[i];
                }
                if (asString && (value != null)) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    String string;
                    try {
                        string = value.toString();
                    } catch (Throwable t) {
                        // A throwing toString must not abort serialisation, so fixed placeholder
                        // text is written instead; longer text is then cut to
                        // MAXIMUM_DESCRIPTION_SIZE characters.
                        string = "[exception in toString()]";
                    }
                    if (string != null && string.length() > Descriptor.MAXIMUM_DESCRIPTION_SIZE) {
                        string = string.substring(0, Descriptor.MAXIMUM_DESCRIPTION_SIZE);
                    }
                    if (string != null) {
                        dataOutput.writeUTF(string);
                    }
                } else if (expectedDataType == DataType.BOOLEAN && value instanceof Boolean) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    dataOutput.writeBoolean(((Boolean) value).booleanValue());
                } else if (expectedDataType == DataType.INT && value instanceof Integer) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    dataOutput.writeInt(((Integer) value).intValue());
                } else if (expectedDataType == DataType.LONG && value instanceof Long) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    dataOutput.writeLong(((Long) value).longValue());
                } else if (expectedDataType == DataType.FLOAT && value instanceof Float) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    dataOutput.writeFloat(((Float) value).floatValue());
                } else if (expectedDataType == DataType.DOUBLE && value instanceof Double) {
                    dataOutput.writeByte(AdditionalDataDescriptor.toTypeId(expectedDataType));
                    dataOutput.writeDouble(((Double) value).doubleValue());
                } else {
                    dataOutput.writeByte(AdditionalDataDescriptor.TYPE_ID_NULL);
                }
            }
        }
        dataOutput.writeByte(AdditionalDataDescriptor.TYPE_ID_END);
    }

    /**
     * Reads tagged values until the end tag and stores them in arrival order. The array takes the
     * header's descriptor count and is created only on the first tag, so an event with no entries
     * yields null rather than an empty array. A null tag, or any tag not listed, stores null and
     * consumes no payload. Example: INT 5, the null tag and the end tag, with length 2, give [5,
     * null].
     */
    public static Object[] readAdditionalData(DataInput in, int length) throws IOException {
        byte id = in.readByte();
        Object[] additionalData = null;
        int defIdx = 0;
        while (id != AdditionalDataDescriptor.TYPE_ID_END) {
            Object value = null;

            if (additionalData == null) {
                additionalData = new Object[length];
            }
            switch (id) {
                case AdditionalDataDescriptor.TYPE_ID_OBJECT:
                case AdditionalDataDescriptor.TYPE_ID_STRING:
                    value = in.readUTF();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_INTERNED_STRING:
                    value = in.readUTF().intern();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_BOOLEAN:
                    value = in.readBoolean();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_INT:
                    value = in.readInt();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_LONG:
                    value = in.readLong();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_FLOAT:
                    value = in.readFloat();
                    break;
                case AdditionalDataDescriptor.TYPE_ID_DOUBLE:
                    value = in.readDouble();
                    break;
            }
            additionalData[defIdx++] = value;
            id = in.readByte();
        }
        return additionalData;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + getControlObjectId() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getThroughput() +
                ", additionalData=" + Arrays.toString(getAdditionalData()) +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        BaseProbeEvent other = (BaseProbeEvent) o;
        // Comparing by the sign of the long difference avoids casting it to int, where e.g. a
        // difference of 2^32 would become 0.
        long val = (this.startTime - other.startTime);
        return val > 0L ? 1 : val < 0L ? -1 : 0;
    }

    public boolean isSentinel() {
        return (callTreeId == Integer.MAX_VALUE);
    }
}
