package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.collect.SnapshotReader;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.probe.*;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Probe data in a snapshot: the stand-in's saveSnapshot0 calls ProbeHandler.startSave/savePayloads/
 * finishSave; every probe's part of the file reads back with SnapshotReader.
 */
class SnapshotTest {

    @Test
    void payloadsOfAProbeAreSavedAndReadBack() throws Exception {
        ProbeInterceptorContext context = ProbeTestSupport.custom(ProbeMetaData.create("Queries").payload(true).recordOnStartup(true));
        for (int i = 0; i < 3; i++) {
            PayloadInfo payload = context.createPayloadInfo("select " + (i % 2));
            context.push(payload);
            context.addPayloadInfo(context.pop().calculateTime(context));
        }
        File file = File.createTempFile("probes", ".snapshot");
        file.deleteOnExit();
        Controller.saveSnapshot(file);

        Map<String, SnapshotReader> probes = ProbeTestSupport.readSnapshot(file);
        assertTrue(probes.containsKey("builtin.JdbcProbe"), probes.keySet().toString());
        SnapshotReader reader = probes.get(context.getName());
        assertNotNull(reader, probes.keySet().toString());
        Map<String, Integer> counts = new TreeMap<>();
        for (Object payload : reader.getPayloads()) {
            counts.put(((BasePayloadInfo) payload).getDescription(), ((BasePayloadInfo) payload).getCount());
        }
        assertEquals("{select 0=2, select 1=1}", counts.toString());
    }
}
