package com.zendeno.agent.probe.structures;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * An object a probe follows from its open event to its close event (a file, a process, a
 * connection), with its state, its additional data and the sums of the events in between.
 */
public class ControlObject {
    private int id;
    private BaseProbeEvent openEvent;
    private BaseProbeEvent closeEvent;
    private int state;
    private int code;
    private Object[] additionalData;
    private long lastUpdate;
    private Sums[] sums;

    public ControlObject() {
    }

    public ControlObject(int id, MetaDataImpl metaData) {
        this.id = id;
        int groups = metaData == null ? 1 : Math.max(1, metaData.getSumNames().length);
        int additionalCount = metaData == null ? 0 : metaData.getAdditionalData().size();
        sums = new Sums[groups];
        for (int i = 0; i < groups; i++) {
            sums[i] = new Sums(new long[additionalCount]);
        }
        if (metaData != null) {
            additionalData = new Object[metaData.getAdditionalControlObjectData().size()];
        }
    }

    public int getId() {
        return id;
    }

    public Integer getKey() {
        return Integer.valueOf(id);
    }

    public Integer getTrackingId() {
        return Integer.valueOf(id);
    }

    public Object getTrackingKey() {
        return getDescriptor();
    }

    public Object getDescriptor() {
        return openEvent == null ? null : openEvent.getDescriptor();
    }

    public void setOpenEvent(PrimaryProbeEvent event) {
        openEvent = event;
    }

    public void setCloseEvent(PrimaryProbeEvent event) {
        closeEvent = event;
        state = 3;
    }

    public boolean isClosed() {
        return closeEvent != null;
    }

    public boolean isComplete() {
        return openEvent != null;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setArgs(Object[] args) {
        if (args == null) {
            return;
        }
        if (additionalData == null || additionalData.length < args.length) {
            additionalData = new Object[args.length];
        }
        System.arraycopy(args, 0, additionalData, 0, args.length);
    }

    public void setAdditionalData(int index, String value, MetaDataImpl metaData) {
        if (additionalData == null || additionalData.length <= index) {
            int size = metaData == null ? 0 : metaData.getAdditionalControlObjectData().size();
            Object[] newData = new Object[Math.max(size, index + 1)];
            if (additionalData != null) {
                System.arraycopy(additionalData, 0, newData, 0, additionalData.length);
            }
            additionalData = newData;
        }
        additionalData[index] = value;
    }

    /**
     * A control object that is open again after its data were handed over starts with empty sums.
     */
    public void reopen(PayloadCollector collector) {
        if (sums != null) {
            for (Sums s : sums) {
                s.reset();
            }
        }
    }

    public void addEvent(PrimaryProbeEvent event, int sumGroup, int value, boolean sampling) {
        if (sums != null && sumGroup < sums.length) {
            sums[sumGroup].accumulate(event, value);
        }
        if (!sampling) {
            lastUpdate = event.getStartTime() + event.getDuration();
        }
    }

    public void updateTime(long time, boolean sampling) {
        if (!isClosed()) {
            lastUpdate = time;
        }
    }

    public void write(DataOutputStream out, MetaDataImpl metaData, Set newDescriptors, boolean reset) throws IOException {
        out.writeInt(id);
        out.writeInt(state);
        out.writeInt(code);
        out.writeLong(lastUpdate);
        writeEvent(out, openEvent, metaData, newDescriptors);
        writeEvent(out, closeEvent, metaData, newDescriptors);
        BaseProbeEvent.writeAdditionalData(out, metaData == null ? null : metaData.getAdditionalControlObjectData(), additionalData);
        if (sums == null) {
            out.writeInt(0);
        } else {
            out.writeInt(sums.length);
            for (Sums s : sums) {
                s.writeTo(out);
                if (reset) {
                    s.reset();
                }
            }
        }
    }

    private static void writeEvent(DataOutputStream out, BaseProbeEvent event, MetaDataImpl metaData, Set newDescriptors) throws IOException {
        out.writeBoolean(event != null);
        if (event != null) {
            event.writeFields(out, null, metaData, newDescriptors);
        }
    }

    public void read(ProfileDataInput in, DescriptorTable descriptorTable, MetaDataHeader header, int version) throws IOException {
        id = in.readInt();
        state = in.readInt();
        code = in.readInt();
        lastUpdate = in.readLong();
        if (in.readBoolean()) {
            openEvent = BaseProbeEvent.read(in, null, descriptorTable, header, version);
        }
        if (in.readBoolean()) {
            closeEvent = BaseProbeEvent.read(in, null, descriptorTable, header, version);
        }
        additionalData = BaseProbeEvent.readAdditionalData(in, header.getAdditionalControlObjectCount());
        int count = in.readInt();
        sums = new Sums[count];
        for (int i = 0; i < count; i++) {
            sums[i] = new Sums(in);
        }
    }

    @Override
    public String toString() {
        return "ControlObject{" + "id=" + id + ", state=" + state + ", code=" + code + ", descriptor=" + getDescriptor()
            + ", additionalData=" + Arrays.toString(additionalData) + ", sums=" + Arrays.toString(sums) + '}';
    }

    public static class Sums {
        private long otherTypeCount;
        private long otherTypeDuration;
        private long otherTypeValue;
        private long otherTypeAdditionalDataSums[];

        private Sums(DataInput input) throws IOException {
            otherTypeCount = input.readLong();
            otherTypeDuration = input.readLong();
            otherTypeValue = input.readLong();
            int additionalCount = input.readInt();
            if (additionalCount > 0) {
                otherTypeAdditionalDataSums = new long[additionalCount];
                for (int i = 0; i < additionalCount; i++) {
                    otherTypeAdditionalDataSums[i] = input.readLong();
                }
            }
        }

        private Sums(long[] sums) {
            otherTypeAdditionalDataSums = sums;
        }

        public long getCount() {
            return otherTypeCount;
        }

        public long getDuration() {
            return otherTypeDuration;
        }

        public long getValue() {
            return otherTypeValue;
        }

        public long getAdditionalDataSum(int index) {
            if (otherTypeAdditionalDataSums == null || index > otherTypeAdditionalDataSums.length - 1) {
                return 0;
            } else {
                return otherTypeAdditionalDataSums[index];
            }
        }

        final void accumulate(PrimaryProbeEvent event, int eventCount) {
            otherTypeCount += eventCount;
            otherTypeDuration += event.getDuration();
            otherTypeValue += event.getThroughput();
            Object[] additionalData = event.getAdditionalData();
            if (additionalData != null && otherTypeAdditionalDataSums != null
                && additionalData.length <= otherTypeAdditionalDataSums.length) {
                for (int i = 0; i < additionalData.length; i++) {
                    Object data = additionalData[i];
                    if (data instanceof Integer) {
                        otherTypeAdditionalDataSums[i] += ((Integer) data).intValue();
                    } else if (data instanceof Long) {
                        otherTypeAdditionalDataSums[i] += ((Long) data).longValue();
                    }
                }
            }
        }

        private void writeTo(DataOutput output) throws IOException {
            output.writeLong(otherTypeCount);
            output.writeLong(otherTypeDuration);
            output.writeLong(otherTypeValue);
            if (otherTypeAdditionalDataSums != null) {
                output.writeInt(otherTypeAdditionalDataSums.length);
                for (long s : otherTypeAdditionalDataSums) {
                    output.writeLong(s);
                }
            } else {
                output.writeInt(0);
            }
        }

        @Override
        public String toString() {
            return "Sums{" + "otherTypeCount=" + otherTypeCount + ", otherTypeDuration=" + otherTypeDuration
                + ", otherTypeAdditionalDataSums=" + Arrays.toString(otherTypeAdditionalDataSums) + '}';
        }

        public void reset() {
            otherTypeCount = 0;
            otherTypeDuration = 0;
            otherTypeValue = 0;
            if (otherTypeAdditionalDataSums != null) {
                for (int i = 0; i < otherTypeAdditionalDataSums.length; i++) {
                    otherTypeAdditionalDataSums[i] = 0;
                }
            }
        }
    }
}
