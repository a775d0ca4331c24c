package com.zendeno.agent.probe.events;

/**
 * An event read from a snapshot that carries a throughput.
 */
public class CountedEvent extends DurationEvent {
    private int throughput;

    public CountedEvent(int type) {
        super(type);
    }

    @Override
    public int getThroughput() {
        return throughput;
    }

    @Override
    public BaseProbeEvent withThroughput(int numTimes) {
        throughput = numTimes;
        return this;
    }

    @Override
    public void setAmount(int throughput) {
        this.throughput = throughput;
    }
}
