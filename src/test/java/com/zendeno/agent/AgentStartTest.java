package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeTestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The agent as the stand-in starts it: this JVM runs with target/zendeno.args, so Agent's static
 * init and vmInit have already run when the test starts.
 */
class AgentStartTest {

    static final String[] CALLEES = {"1", "2", "3", "4", "6", "8", "9", "10", "11", "12", "14", "15", "16",
            "17", "18", "32", "33", "34", "35", "36", "37", "38"};

    @Test
    void agentStartsThroughTheStandIn() throws Exception {
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController")));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("_zendeno_sampler")));
        for (String n : CALLEES) {
            Object probe = Class.forName("com.zendeno.agent.callee.PM" + n + "Callee").getField("probe").get(null);
            assertNotNull(probe, "PM" + n + "Callee.probe");
        }
        Process jcmd = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jcmd").getPath(),
                String.valueOf(ProcessHandle.current().pid()), "PerfCounter.print").redirectErrorStream(true).start();
        String counters = new String(jcmd.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(counters.contains("zendeno.loaded=\"true\""), counters);
    }

    /** A fresh JVM under the agent prints its start and no error. */
    @Test
    void startPrintsNoError(@TempDir Path dir) throws Exception {
        String out = ProbeTestSupport.runUnderAgent(dir, "id=1", AgentStartTest.class.getName());
        assertTrue(out.contains("stand-in loaded"), out);
        assertFalse(out.contains("Exception") || out.contains("Error"), out);
    }

    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(1500);
    }
}
