/*
 * Wraps a raw Iterator and returns its elements cast to BaseProbeEvent; next simply forwards to
 * nextEntry, and removal is always refused.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

import java.util.Iterator;

public class EntryIterator implements Iterator {
    private Iterator delegate;

    protected EntryIterator(Iterator delegate) {
        this.delegate = delegate;
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    public BaseProbeEvent nextEntry() {
        // If the delegate yields an element of any other type, this cast throws
        // ClassCastException.
        return (BaseProbeEvent) delegate.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Object next() {
        return nextEntry();
    }
}
