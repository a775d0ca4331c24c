package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.PrimaryProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class Sums {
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
