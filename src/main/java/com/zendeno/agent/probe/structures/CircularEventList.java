/*
 * Keeps probe events in a doubly linked ring around a sentinel node, with an optional limit where
 * zero means unbounded. Adding past the limit unlinks the oldest event so the newest remain.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;

import java.util.Iterator;

public class CircularEventList extends EntryList {

    int entryCount = 0;
    private int limit = 0;
    PrimaryProbeEvent sentinel = new PrimaryProbeEvent();

    public CircularEventList() {
        this(0);
    }

    public CircularEventList(int limit) {
        this.limit = limit;
        // An empty ring is the sentinel linked to itself, so add and mergeFrom need no null
        // checks.
        sentinel.previous = sentinel;
        sentinel.next = sentinel;
    }

    public void mergeFrom(CircularEventList sourceList) {
        if (sourceList.size() > 0 && limit > 0) {
            // With limit 10, entryCount 7 and 5 source entries, skip is 2 and entryCount rises by
            // 3.
            int skip = sourceList.entryCount - (limit - entryCount);
            if (skip < 0) {
                skip = 0;
            }

            // Links the source's chain between this tail and the sentinel; the source's sentinel
            // keeps its old links.
            sentinel.previous.next = sourceList.sentinel.next;
            sourceList.sentinel.next.previous = sentinel.previous;
            sourceList.sentinel.previous.next = sentinel;
            sentinel.previous = sourceList.sentinel.previous;
            entryCount += sourceList.size() - skip;
        }
    }

    @Override
    public void add(BaseProbeEvent baseEntry) {
        // Any other event type throws ClassCastException.
        PrimaryProbeEvent primaryProbeEvent = (PrimaryProbeEvent) baseEntry;
        primaryProbeEvent.previous = sentinel.previous;
        primaryProbeEvent.next = sentinel;
        sentinel.previous.next = primaryProbeEvent;
        sentinel.previous = primaryProbeEvent;
        // When full, the head (oldest) is unlinked and entryCount stays unchanged.
        if (limit > 0 && entryCount >= limit) {
            sentinel.next = sentinel.next.next;
            sentinel.next.previous = sentinel;
        } else {
            entryCount++;
        }
    }

    @Override
    public void setCapacity(int limit) {
        // Entries already held are left in place.
        this.limit = limit;
    }

    public CircularEventList cloneEmpty() {
        return new CircularEventList(limit);
    }

    @Override
    public Iterator iterator() {
        return new CircularListIterator(this);
    }

    @Override
    public int size() {
        return entryCount;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public EntryList createEmpty() {
        return cloneEmpty();
    }
}
