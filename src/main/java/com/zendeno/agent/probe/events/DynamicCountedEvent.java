package com.zendeno.agent.probe.events;

/**
 * A live event that carries a throughput.
 */
public class DynamicCountedEvent extends PrimaryProbeEvent {
    private int throughput;

    public DynamicCountedEvent(int type) {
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
