package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.MemoryUsageSampler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The sampler thread's telemetry: the VM metrics it describes and the probe telemetry times. */
class SamplerTest {

    @Test
    void metricsCarryTheirKindIds() throws Exception {
        Field provider = Sampler.class.getDeclaredField("managementDataProvider");
        provider.setAccessible(true);
        MemoryUsageSampler sampler = (MemoryUsageSampler)provider.get(null);
        List metrics = sampler.getMetrics();
        Set<Integer> ids = new HashSet<>();
        for (Object metric : metrics) {
            ids.add(((ResourceSample)metric).id);
        }
        assertEquals(Set.of(1, 2, 4, 5, 7, 8), ids);

        assertEquals(metrics.size(), new MemoryUsageSampler().initialize().sampleMetrics(false).length);
    }

    /** With a telemetry probe recording, each sampler tick adds a telemetry time. */
    @Test
    void samplerTicksAddTelemetryTimes() throws Exception {
        String probe = "builtin.ProcessProbe";
        boolean wasRecording = ProbeHandler.getJavaCollector().getProbeContext(probe).isRecording();
        Agent.setProbeRecording(probe, true, true, false);
        try {
            int before = ProbeHandler.getJavaCollector().telemetryTimes.size();
            long end = System.currentTimeMillis() + 5000;
            while (ProbeHandler.getJavaCollector().telemetryTimes.size() < before + 2 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            int after = ProbeHandler.getJavaCollector().telemetryTimes.size();
            assertTrue(after >= before + 2, before + " -> " + after);
            assertTrue(ProbeHandler.getJavaCollector().telemetryTimes.get(after - 1) > ProbeHandler.getJavaCollector().telemetryTimes.get(after - 2));
        }
        finally {
            if (!wasRecording) {
                Agent.setProbeRecording(probe, false, false, false);
            }
        }
    }
}
