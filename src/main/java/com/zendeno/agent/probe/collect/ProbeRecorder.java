/*
 * Pairs a histogram and a counter with a call tree store: record bumps the histogram bucket for an
 * id and passes the value to the counter, while isStored asks the store about an id.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.util.common.collections.CallTreeCollection;
import com.zendeno.agent.util.common.collections.Counter;
import com.zendeno.agent.util.common.collections.Histogram;
import com.zendeno.agent.util.common.collections.SimpleCounter;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;

public class ProbeRecorder {
    private Histogram histogram = new TelemetryTimes();
    private Counter counter = new SimpleCounter();
    private CallTreeCollection store;

    public ProbeRecorder(CallTreeCollection store) {
        this.store = store;
    }

    public Histogram getHistogram() {
        return histogram;
    }

    public Counter getCounter() {
        return counter;
    }

    /**
     * Both updates happen on each call, e.g. record(7, 250) increments bucket 7 once and adds 250
     * to the counter.
     */
    public void record(int id, long value) {
        histogram.increment(id);
        counter.add(value);
    }

    public boolean isStored(int id) {
        return store.isStored(id);
    }
}
