package com.zendeno.api.agent;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.regex.*;
import java.util.zip.*;

import static org.junit.jupiter.api.Assertions.*;

/** The public Controller API as a profiled program calls it. */
class ControllerTest {

    static Object field(String cls, String name, Object target) throws Exception {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static boolean allocRecording() throws Exception {
        return (Boolean)field("com.zendeno.agent.AllocationCallee", "allocRecording", null);
    }

    static Object collectorField(ProbeInterceptorContext context, String name) throws Exception {
        return field("com.zendeno.agent.probe.collect.PayloadCollector", name, context.getCollector());
    }

    @Test
    void recordingSwitchesReachTheAgent() throws Exception {
        Controller.startCPURecording(true);
        assertTrue(Agent.isCpuRecording());
        assertTrue(InstrumentationCallee.isCallTreeRecording());
        Controller.stopCPURecording();
        assertFalse(Agent.isCpuRecording());
        assertFalse(InstrumentationCallee.isCallTreeRecording());

        Controller.startAllocRecording(false);
        assertTrue(allocRecording());
        assertTrue(InstrumentationCallee.isCallTreeRecording());
        Controller.stopAllocRecording();
        assertFalse(allocRecording());
        assertFalse(InstrumentationCallee.isCallTreeRecording());

        String probe = Controller.PROBE_NAME_PROCESS;
        ProbeInterceptorContext context = ProbeHandler.getJavaCollector().getProbeContext(probe);
        boolean wasRecording = context.isRecording();
        Controller.startProbeRecording(probe, true);
        assertTrue(context.isRecording());
        assertTrue(context.getCollector().isProbeRecording());
        Controller.stopProbeRecording(probe);
        assertFalse(context.getCollector().isProbeRecording());

        String[] commands = {"ls"};
        Controller.startProbeTracking(probe, commands, ProbeObjectType.HOTSPOT, ProbeValueType.COUNT);
        assertEquals(1, ((java.util.Map<?, ?>)collectorField(context, "infoProbes")).size());
        Controller.stopProbeTracking(probe, commands, ProbeObjectType.HOTSPOT, ProbeValueType.COUNT);
        assertEquals(0, ((java.util.Map<?, ?>)collectorField(context, "infoProbes")).size());
        assertEquals(1, ((java.util.List<?>)collectorField(context, "finishedInfos")).size(), "a stopped tracking keeps its data");
        if (wasRecording) {
            Agent.setProbeRecording(probe, true, true, false);
        }
    }

    /** Snapshot now: the stand-in writes what ProbeHandler's save methods give, the probes among it. */
    @Test
    void saveSnapshotWritesTheProbeData(@TempDir File dir) throws Exception {
        File file = new File(dir, "now.snapshot");
        Controller.saveSnapshot(file);
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.contains(Controller.PROBE_NAME_JDBC), content);
    }

    /** Bookmarks, a heap dump and the snapshot on exit in a JVM of their own. */
    @Test
    void bookmarkHeapDumpAndSnapshotOnExit(@TempDir File dir) throws Exception {
        File snapshot = new File(dir, "exit.snapshot");
        String out = ProbeTestSupport.runUnderAgent(dir.toPath(), "id=1", ControllerTest.class.getName(), snapshot.getPath());
        assertTrue(out.contains("bookmark: first mark") && out.contains("bookmark: second mark"), out);
        Matcher dump = Pattern.compile("heap dump written: (\\S+)").matcher(out);
        assertTrue(dump.find(), out);
        File dumpFile = new File(dump.group(1));
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(dumpFile.toPath()))) {
            assertEquals("JAVA PROFILE", new String(in.readNBytes(12), StandardCharsets.US_ASCII));
        }
        finally {
            dumpFile.delete();
        }
        assertTrue(snapshot.length() > 0, out);
    }

    public static void main(String[] args) {
        Controller.saveSnapshotOnExit(new File(args[0]));
        Controller.addBookmark("first mark");
        Controller.addBookmark("second mark", java.awt.Color.RED, true);
        Controller.triggerHeapDump(new HeapDumpOptions().fullGc(true));
    }
}
