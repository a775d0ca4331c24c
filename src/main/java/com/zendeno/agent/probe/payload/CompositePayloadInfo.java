/*
 * A payload that also carries secondary payloads, deduplicated in a map keyed by payload equality,
 * plus a list of SecondaryProbeEvent extras in the order they were added. With an origin, the
 * constructor copies its call tree and thread manager ids; without one,
 * ProbeHandler.fillTimingAndId fills them from the context. Both collections are created on first
 * use, so their getters return null until something is added. clone copies the secondaries and the
 * extras list so the copy can change independently.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.structures.PayloadOrigin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositePayloadInfo extends BasePayloadInfo {
    /**
     * Key and value are the same object, so looking up an equal payload returns the stored
     * instance to merge into.
     */
    private Map secondaries;
    private List extras;

    public CompositePayloadInfo(ProbeInterceptorContext ctx, String descr) {
        super(ctx, descr);
    }

    public CompositePayloadInfo(ProbeInterceptorContext ctx, String descr, PayloadOrigin origin) {
        this(ctx, descr);
        if (origin == null) {
            ProbeHandler.fillTimingAndId(ctx, this);
        } else {
            setCallTreeId(origin.getCallTreeId());
            setThreadManagerId(origin.getThreadManagerId());
        }
    }

    @Override
    public Collection getSecondaryPayloads() {
        return secondaries == null ? null : secondaries.keySet();
    }

    public List getExtras() {
        return extras;
    }

    public void clearExtras() {
        this.extras = null;
    }

    public void addSecondary(BasePayloadInfo p) {
        // Payloads carrying INVALID_CALL_TREE_ID are dropped.
        if (p.isInvalid()) {
            return;
        }
        if (secondaries == null) {
            secondaries = new HashMap(5);
        }
        BasePayloadInfo bpi = (BasePayloadInfo) secondaries.get(p);
        if (bpi == null) {
            // Stores the caller's object itself, so later merges of equal payloads modify that
            // object.
            secondaries.put(p, p);
        } else {
            bpi.merge(p);
        }
    }

    public void addEntry(SecondaryProbeEvent extra) {
        // Sentinel events are not stored.
        if (extra.isSentinel()) {
            return;
        }
        if (extras == null) {
            extras = new ArrayList(5);
        }
        extras.add(extra);
    }

    public void addAllExtras(Collection c) {
        if (c != null) {
            if (extras == null) {
                // Copies the given collection into a new list instead of keeping it.
                extras = new ArrayList(c);
            } else {
                extras.addAll(c);
            }
        }
    }

    public void addAllSecondaries(Collection c) {
        if (c != null) {
            // Locks this payload for the whole batch; addAllDescriptors takes the same lock while
            // walking the secondaries.
            synchronized (this) {
                for (Iterator it = c.iterator(); it.hasNext(); ) {
                    addSecondary((BasePayloadInfo) it.next());
                }
            }
        }
    }

    @Override
    public void addAllDescriptors(Map descriptorTable) {
        super.addAllDescriptors(descriptorTable);
        if (secondaries != null) {
            synchronized (this) {
                for (Iterator it = secondaries.keySet().iterator(); it.hasNext(); ) {
                    BasePayloadInfo p = (BasePayloadInfo) it.next();
                    p.addAllDescriptors(descriptorTable);
                }
            }
        }
    }

    @Override
    public Object clone() {
        CompositePayloadInfo clone = (CompositePayloadInfo) super.clone();
        if (secondaries != null) {
            // Each secondary is cloned into a new map, so merges on the copy leave the source's
            // secondaries untouched.
            clone.secondaries = new HashMap(secondaries.size());
            for (Iterator iter = secondaries.keySet().iterator(); iter.hasNext(); ) {
                BasePayloadInfo p = (BasePayloadInfo) iter.next();
                BasePayloadInfo clonedPayload = (BasePayloadInfo) p.clone();
                clone.secondaries.put(clonedPayload, clonedPayload);
            }
        }
        if (extras != null) {
            // A new list holding the same event objects.
            clone.extras = new ArrayList(extras);
        }
        return clone;
    }
}
