/*
 * Builds up a wrapped payload together with a deduplicated set of secondary payloads. The
 * constructor and every merge fold the incoming payload's secondaries into a map keyed by payload
 * equality (description, call tree id, thread manager id and type). The first occurrence is cloned
 * in, and later equal ones are merged into that clone.
 */
package com.zendeno.agent.probe.payload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AggregatedPayloadInfo extends DeferredPayloadInfo {
    private Map secondaries;

    public AggregatedPayloadInfo(BasePayloadInfo p) {
        super(p);
        addSecondaries(p);
    }

    @Override
    public Collection getSecondaryPayloads() {
        // Returns null until at least one secondary has been added.
        return secondaries == null ? null : secondaries.keySet();
    }

    private void addSecondary(BasePayloadInfo p) {
        if (secondaries == null) {
            secondaries = new HashMap(5);
        }
        BasePayloadInfo bpi = (BasePayloadInfo) secondaries.get(p);
        if (bpi == null) {
            // Stores a clone, so merging later equal secondaries changes only this copy and not
            // the caller's payload.
            BasePayloadInfo _p = (BasePayloadInfo) p.clone();
            secondaries.put(_p, _p);
        } else {
            bpi.merge(p);
        }
    }

    @Override
    public void merge(BasePayloadInfo p) {
        super.merge(p);
        addSecondaries(p);
    }

    private void addSecondaries(BasePayloadInfo payload) {
        if (payload.getSecondaryPayloads() != null) {
            for (Iterator it = payload.getSecondaryPayloads().iterator(); it.hasNext(); ) {
                addSecondary((BasePayloadInfo) it.next());
            }
        }
    }

}
