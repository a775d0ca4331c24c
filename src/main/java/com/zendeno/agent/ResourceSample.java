/*
 * One telemetry metric as the sampler describes it to the native side: its name, its kind id
 * (1/2 heap used/committed, 4/5 non-heap used/committed, 7 CPU, 8 GC) and its starting value.
 */
package com.zendeno.agent;

public class ResourceSample {
    public String name;
    public int id;
    public long value;

    public ResourceSample(String name, int id, long value) {
        this.name = name;
        this.id = id;
        this.value = value;
    }
}
