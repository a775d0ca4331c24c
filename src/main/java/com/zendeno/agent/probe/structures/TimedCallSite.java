/*
 * A CallSite that also carries a timestamp. It formats remote strings through
 * CallSite.getRemoteString and parses the "R1:" text form. Equality and hashing add the timestamp
 * to CallSite's own.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeHandler;

public class TimedCallSite extends ProbeHandler.CallSite {

    private long timestamp;

    public TimedCallSite(ProbeHandler.CallSite callSite, long timestamp) {
        super(callSite);
        this.timestamp = timestamp;
    }

    public TimedCallSite(int probeId, long timestamp) {
        super(probeId);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return ProbeHandler.CallSite.getRemoteString(getId(), timestamp, getMethodId(), getType());
    }

    /**
     * Passes 0 for method id and type, so only id and timestamp shape this string.
     */
    public String toShortRemoteString() {
        return ProbeHandler.CallSite.getRemoteString(getId(), timestamp, 0, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        TimedCallSite that = (TimedCallSite) o;

        if (timestamp != that.timestamp) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit timestamp into an int by xoring its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    /**
     * Expects "R1:" followed by three base-36 fields, id, timestamp and method id, each ending in
     * a colon; text after the third colon is ignored. For "R1:a:b:c:" it yields id 10, timestamp
     * 11 and method id 12. A missing prefix or colon, a bad number or any other Throwable gives
     * null.
     */
    public static TimedCallSite parse(String callSite) {
        try {
            if (callSite == null || !callSite.startsWith("R1:")) {
                return null;
            }
            // idx starts on the prefix's own colon at index 2, so each field is the text from idx
            // + 1 up to the next colon.
            int idx = "R1:".length() - 1;
            int idx2 = callSite.indexOf(':', idx + 1);
            if (idx2 <= -1) {
                return null;
            }
            int id = Integer.parseInt(callSite.substring(idx + 1, idx2), 36);

            idx = idx2;
            idx2 = callSite.indexOf(':', idx + 1);
            if (idx2 <= -1) {
                return null;
            }
            long timestamp = Long.parseLong(callSite.substring(idx + 1, idx2), 36);

            idx = idx2;
            idx2 = callSite.indexOf(':', idx + 1);
            if (idx2 <= -1) {
                return null;
            }
            long methodId = Long.parseLong(callSite.substring(idx + 1, idx2), 36);

            TimedCallSite timedCallSite = new TimedCallSite(id, timestamp);
            timedCallSite.setMethodId(methodId);
            return timedCallSite;
        } catch (Throwable t) {
            return null;
        }
    }

}
