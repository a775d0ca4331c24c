/*
 * Walks a CircularEventList backwards along previous links, starting at the sentinel's
 * predecessor, and returns exactly the owner's entryCount events.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;

import java.util.NoSuchElementException;

public class CircularListIterator extends EntryIterator {
    private PrimaryProbeEvent current;
    private int returnedCount;
    final CircularEventList owner;

    CircularListIterator(CircularEventList owner) {
        // The delegate is null, so hasNext, nextEntry and next are all overridden here; the
        // inherited remove still throws.
        super(null);
        this.owner = owner;
        current = owner.sentinel.previous;
    }

    @Override
    public boolean hasNext() {
        return returnedCount != owner.entryCount;
    }

    @Override
    public BaseProbeEvent nextEntry() {
        if (returnedCount == owner.entryCount) {
            throw new NoSuchElementException();
        }
        PrimaryProbeEvent oldCurrent = current;
        current = current.previous;
        returnedCount++;
        return oldCurrent;
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
