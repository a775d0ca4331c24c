/*
 * Holds one measured payload: a descriptor, a call tree id, a thread manager id, four time buckets
 * (runnable, waiting, blocked and network I/O, in microseconds), a timestamp and a count.
 * Arithmetic methods combine payloads: merge sums times and counts, calcDifference and
 * substractTime take deltas, and addTime and multiplyTime scale. equals and hashCode use only the
 * description text, call tree id, thread manager id and type, so hash maps in subclasses can merge
 * payloads for the same place. write and save emit a fixed binary layout, and copyData fills the
 * fields from a long array indexed by the DATA_ constants.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BasePayloadInfo
        implements PayloadInfo, Serializable, Cloneable {
    /**
     * One scratch buffer shared by every instance; save fills it through
     * ProbeHandler.getSnapshotId and writes the returned number of bytes.
     */
    private static byte[] saveBuffer = new byte[8];
    /**
     * Indexes into the array read by copyData; DATA_LENGTH is the array size those indexes need.
     */
    public static final int DATA_CALL_TREE_ID = 0;
    public static final int DATA_THREAD_MANAGER_ID = 1;
    public static final int DATA_RUNNABLE = 2;
    public static final int DATA_WAITING = 3;
    public static final int DATA_BLOCKED = 4;
    public static final int DATA_NETIO = 5;
    public static final int DATA_TIMESTAMP = 6;
    public static final int DATA_LENGTH = 7;
    /**
     * Reserved call tree ids: isInvalid tests for INVALID_CALL_TREE_ID, and
     * CompositePayloadInfo.addSecondary drops such payloads.
     */
    public static final int EXTERNAL_CALL_TREE_ID = Integer.MAX_VALUE;
    public static final int INVALID_CALL_TREE_ID = Integer.MAX_VALUE - 1;

    protected int callTreeId;
    protected long threadManagerId;
    protected long runnableMicro;
    protected long waitingMicro;
    protected long blockedMicro;
    protected long netioMicro;
    protected long timeStampMicro;
    /**
     * Starts at 1 so a new payload counts as one occurrence; merge adds the other payload's count.
     */
    protected int count = 1;
    /**
     * May be a Descriptor or any other object; equality and getDescription use only its toString,
     * and getZendeNoDescriptor yields null when it is not a Descriptor.
     */
    protected Object descriptor;

    public BasePayloadInfo() {
    }

    public BasePayloadInfo(Object descriptor) {
        this.descriptor = descriptor;
    }

    public BasePayloadInfo(InterceptorContext context, String description) {
        setDescription(context, description);
    }

    public final void setDescription(InterceptorContext context, String description) {
        // The context must be a ProbeInterceptorContext, or the cast throws ClassCastException;
        // its recorder turns the text into the stored descriptor.
        descriptor = ((ProbeInterceptorContext) context).getRecorder().resolveCustom(description);
    }

    protected BasePayloadInfo(Object descriptor, long micros, int timeType, int count) {
        this(descriptor);
        // setTime rejects any timeType outside 1 to 5 with IllegalArgumentException, so this
        // constructor does too.
        setTime(timeType, micros);
        this.count = count;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public void setThreadManagerId(long threadManagerId) {
        this.threadManagerId = threadManagerId;
    }

    public void setRunnableMicro(long runnableMicro) {
        this.runnableMicro = runnableMicro;
    }

    public void setTimeStampMicro(long timeStampMicro) {
        this.timeStampMicro = timeStampMicro;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }

    public long getRunnableMicro() {
        return runnableMicro;
    }

    public long getWaitingMicro() {
        return waitingMicro;
    }

    public long getBlockedMicro() {
        return blockedMicro;
    }

    public long getNetioMicro() {
        return netioMicro;
    }

    public long getTimeStampMicro() {
        return timeStampMicro;
    }

    /**
     * Types 1 to 5 select a bucket, and type 4 sums all four: with r=10, w=5, b=2 and n=3 it
     * returns 20. Any other type returns 0 instead of throwing.
     */
    public final long getTime(int timeType) {
        switch (timeType) {
            case 1:
                return getRunnableMicro();
            case 2:
                return getWaitingMicro();
            case 3:
                return getBlockedMicro();
            case 4:
                return getRunnableMicro() + getWaitingMicro() + getBlockedMicro() + getNetioMicro();
            case 5:
                return getNetioMicro();
        }
        return 0;
    }

    private void setTime(int timeType, long value) {
        switch (timeType) {
            case 1:
                runnableMicro = value;
                break;
            case 2:
                waitingMicro = value;
                break;
            case 3:
                blockedMicro = value;
                break;
            // Type 4 puts the whole value into the runnable bucket and leaves the other buckets as
            // they are.
            case 4:
                runnableMicro = value;
                break;
            case 5:
                netioMicro = value;
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(timeType));
        }
    }


    @Override
    public String toString() {
        return "type: " + getType() + ", descr: "
                + getDescription() + ", count: "
                + getCount() + ", ct: " + getCallTreeId() + ", tm: " + getThreadManagerId() + ", r: " + getRunnableMicro() + ", w: " + getWaitingMicro() + ", b: " + getBlockedMicro() + ", n: " + getNetioMicro() + ", ts: " + getTimeStampMicro();
    }

    /**
     * Subtracts the four buckets in place and leaves the timestamp and count unchanged.
     */
    public void substractTime(BasePayloadInfo info) {
        runnableMicro -= info.runnableMicro;
        waitingMicro -= info.waitingMicro;
        blockedMicro -= info.blockedMicro;
        netioMicro -= info.netioMicro;
    }

    public void addTime(BasePayloadInfo payload, double multiplier) {
        // The scaled amount is added and the result truncated toward zero by the cast: 100 + 7 *
        // 0.5 = 103.5 gives 103.
        runnableMicro = ((long) (runnableMicro + payload.runnableMicro * multiplier));
        waitingMicro = ((long) (waitingMicro + payload.waitingMicro * multiplier));
        blockedMicro = ((long) (blockedMicro + payload.blockedMicro * multiplier));
        netioMicro = ((long) (netioMicro + payload.netioMicro * multiplier));
    }

    public final void initTime(BasePayloadInfo bpi) {
        runnableMicro = bpi.runnableMicro;
        waitingMicro = bpi.waitingMicro;
        blockedMicro = bpi.blockedMicro;
        netioMicro = bpi.netioMicro;
        timeStampMicro = bpi.timeStampMicro;
    }

    /**
     * The direction depends on the timestamps. If the other payload is newer, the result is other
     * minus this; otherwise it is this minus other. For example, this ts=5 r=100 and other ts=9
     * r=130 give r=30. The timestamp and count are left as they were.
     */
    public final void calcDifference(BasePayloadInfo payload) {
        if (payload.getTimeStampMicro() > getTimeStampMicro()) {
            runnableMicro = (payload.runnableMicro - runnableMicro);
            waitingMicro = (payload.waitingMicro - waitingMicro);
            blockedMicro = (payload.blockedMicro - blockedMicro);
            netioMicro = (payload.netioMicro - netioMicro);
        } else {
            runnableMicro -= payload.runnableMicro;
            waitingMicro -= payload.waitingMicro;
            blockedMicro -= payload.blockedMicro;
            netioMicro -= payload.netioMicro;
        }
    }

    public Collection getSecondaryPayloads() {
        return null;
    }

    public int getType() {
        return 0;
    }

    public final int getCount() {
        return count;
    }

    public Descriptor getZendeNoDescriptor() {
        return descriptor instanceof Descriptor ? (Descriptor) descriptor : null;
    }

    /**
     * Layout: short type, int descriptor id (0 when it is not a Descriptor), int count, then longs
     * for call tree id, thread manager id, the four times and the timestamp.
     */
    public void write(DataOutput out) throws IOException {
        out.writeShort(getType());

        out.writeInt(getZendeNoDescriptor() == null ? 0 : getZendeNoDescriptor().getId());

        out.writeInt(count);

        out.writeLong(callTreeId);
        out.writeLong(threadManagerId);

        out.writeLong(runnableMicro);
        out.writeLong(waitingMicro);
        out.writeLong(blockedMicro);
        out.writeLong(netioMicro);

        out.writeLong(timeStampMicro);
    }

    public void multiplyTime(double factor) {
        runnableMicro = (long) (runnableMicro * factor);
        waitingMicro = (long) (waitingMicro * factor);
        blockedMicro = (long) (blockedMicro * factor);
        netioMicro = (long) (netioMicro * factor);
    }

    /**
     * Sums the times and counts, and takes the other payload's timestamp, so the last merged
     * payload wins.
     */
    public void merge(BasePayloadInfo bpi) {
        runnableMicro += bpi.runnableMicro;
        waitingMicro += bpi.waitingMicro;
        blockedMicro += bpi.blockedMicro;
        netioMicro += bpi.netioMicro;

        timeStampMicro = bpi.timeStampMicro;

        count += bpi.count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BasePayloadInfo)) {
            return false;
        }
        BasePayloadInfo p = (BasePayloadInfo) o;
        if (!isDescriptionEqual(p)) {
            return false;
        }
        return (callTreeId == p.callTreeId) && (threadManagerId == p.threadManagerId)
                && (getType() == p.getType());
    }

    /**
     * Compares descriptor strings; two descriptors whose toString is null count as equal, and a
     * null descriptor equals only another null.
     */
    protected boolean isDescriptionEqual(BasePayloadInfo payload) {
        if (descriptor == null) {
            return payload.descriptor == null;
        }
        if (descriptor.toString() == null) {
            return (payload.descriptor != null) && (payload.descriptor.toString() == null);
        }
        return (payload.descriptor != null) && (descriptor.toString().equals(payload.descriptor.toString()));
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Mixes the same fields that equals compares, using multiplier 29; the thread manager id
        // is folded by XOR-ing its high and low halves.
        result = 29 * result + (descriptor != null && descriptor.toString() != null ? descriptor.toString().hashCode() : 0);
        result = 29 * result + callTreeId;
        result = 29 * result + (int) (threadManagerId ^ threadManagerId >>> 32);
        result = 29 * result + getType();
        return result;
    }

    public final String getDescription() {
        return descriptor == null ? "" : descriptor.toString();
    }

    public Object getMemento() {
        return null;
    }

    public void setMemento(Object memento) {
    }

    /**
     * Hands this payload to the context recorder's startPayload and returns this; ctx must be a
     * ProbeInterceptorContext.
     */
    public PayloadInfo calculateTime(InterceptorContext ctx) {
        ((ProbeInterceptorContext) ctx).getRecorder().startPayload(this);
        return this;
    }

    public PayloadInfo discardTime() {
        runnableMicro = 0L;
        waitingMicro = 0L;
        blockedMicro = 0L;
        netioMicro = 0L;
        return this;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    /**
     * Writes the fixed record, then the snapshot id bytes with a one-byte length prefix. With
     * secondaries, each one follows preceded by true, and the list always ends with false, even
     * when there are none.
     */
    public final void save(DataOutput out, boolean withSecondaries) throws IOException {
        write(out);
        int len = ProbeHandler.getSnapshotId(saveBuffer, threadManagerId);
        out.write(len);
        out.write(saveBuffer, 0, len);

        if (withSecondaries) {
            Collection secondaries = getSecondaryPayloads();
            if (secondaries != null) {
                for (Iterator it = secondaries.iterator(); it.hasNext(); ) {
                    BasePayloadInfo spi = (BasePayloadInfo) it.next();
                    out.writeBoolean(true);
                    spi.write(out);
                }
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Makes the timestamp relative to VM start and clamps it at 0 when vmStart is later.
     */
    public void substractVmStartTime(long vmStart) {
        this.timeStampMicro -= vmStart;
        if (this.timeStampMicro < 0L) {
            this.timeStampMicro = 0L;
        }
    }

    /**
     * Marks deferral by negating a positive call tree id, which DeferredPayloadInfo.isDeferred
     * tests for; ids that are 0 or already negative stay unchanged.
     */
    public void setDeferred() {
        if (getCallTreeId() > 0) {
            setCallTreeId(-getCallTreeId());
        }
    }

    /**
     * Zeroes the times and the count but keeps the descriptor, ids and timestamp.
     */
    public void clear() {
        discardTime();
        count = 0;
    }

    @Override
    public Object clone() {
        // Object.clone makes a shallow copy; CompositePayloadInfo copies its own collections on
        // top of this.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Registers the descriptor under its string, so a later descriptor with the same string
     * replaces it.
     */
    public void addAllDescriptors(Map descriptorTable) {
        if ((descriptor instanceof Descriptor) && (descriptor.toString() != null)) {
            descriptorTable.put(descriptor.toString(), descriptor);
        }
    }

    public boolean isInvalid() {
        return callTreeId == INVALID_CALL_TREE_ID;
    }

    public void copyData(long[] data) {
        // The call tree id is narrowed from long to int.
        this.callTreeId = (int) data[DATA_CALL_TREE_ID];
        this.threadManagerId = data[DATA_THREAD_MANAGER_ID];
        this.runnableMicro = data[DATA_RUNNABLE];
        this.waitingMicro = data[DATA_WAITING];
        this.blockedMicro = data[DATA_BLOCKED];
        this.netioMicro = data[DATA_NETIO];
        this.timeStampMicro = data[DATA_TIMESTAMP];
    }

    public void initTimestamp(BasePayloadInfo payload) {
        this.timeStampMicro = payload.timeStampMicro;
    }
}
