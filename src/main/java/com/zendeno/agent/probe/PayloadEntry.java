/*
 * Collects the payloads for one descriptor and keeps a merged summary of them; that summary also
 * defines equality and serialization.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.AggregatedPayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

class PayloadEntry {
    ArrayList payloads = new ArrayList();
    DeferredPayloadInfo summary;

    public void add(DeferredPayloadInfo info, boolean callTreeRelevant) {
        payloads.add(info);

        if (summary == null) {
            // The first payload picks the summary kind. Later calls ignore callTreeRelevant and
            // only merge into the existing summary.
            summary = callTreeRelevant ? new AggregatedPayloadInfo(info) : new DeferredPayloadInfo(info);
        }
        else {
            summary.merge(info);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof PayloadEntry) {
            PayloadEntry that = (PayloadEntry) other;
            // Equality and hash use the summary's descriptor id, so a payload must be added before
            // the entry is hashed or compared.
            return this.summary.getZendeNoDescriptor().getId() ==
                that.summary.getZendeNoDescriptor().getId();
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        return summary.getZendeNoDescriptor().getId();
    }

    public void writeRoots(DataOutputStream dataOutputStream, int timeType, Set globalSet) throws IOException {
        // A true marker is written before the summary data.
        dataOutputStream.writeBoolean(true);
        summary.writeTo(dataOutputStream, timeType, globalSet);
    }
}
