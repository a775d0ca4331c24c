/*
 * Unbounded ArrayList of probe events whose iterator wraps the list's own iterator in
 * EntryIterator, so callers get BaseProbeEvent elements and cannot remove through it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class EntryList implements Iterable {
    private ArrayList entries = new ArrayList();

    public void add(BaseProbeEvent baseEntry) {
        entries.add(baseEntry);
    }

    public Iterator iterator() {
        return new EntryIterator(entries.iterator());
    }

    public int size() {
        return entries.size();
    }

    /**
     * Does nothing in this class, so a plain EntryList keeps every added event whatever the limit.
     */
    public void setCapacity(int limit) {
        // used by the subclasses
    }

    public EntryList createEmpty() {
        return new EntryList();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
