package com.zendeno.agent.triggers;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.api.agent.Controller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Triggers from an XML config, as the agent reads it at start: a child JVM gets
 * -agentpath:<lib>=config=<file>,id=2, the agent's trigger initializer reads session 2, and the
 * child calls a trigger method the way instrumented code calls InterceptionCallee.
 */
class TriggerConfigTest {

    /** The trigger method of the configs */
    static final String WORK = "<methods><method className='" + TriggerConfigTest.class.getName()
            + "' methodName='work' signature='()V'/></methods>";

    static final String CONFIG = "<config><sessions>"
            + "<session id='1'><probes/><triggers><jvmStart enabled='true'><actions>"
            + "<printMessage message='wrong session'/></actions></jvmStart></triggers></session>"
            + "<session id='2'><probes/><triggers logTarget='file' logFile='%LOG%'>"
            + "<jvmStart enabled='true'><actions><printMessage message='started'/>"
            + "<startRecording cpu='true' allocation='true' resetData='true'/><startCallTracer cap='100' recordFiltered='true'/>"
            + "<startMonitorRecording blockingThreshold='5' waitingThreshold='7'/></actions></jvmStart>"
            + "<timer enabled='true' type='limited' count='2' offsetTime='100' intervalTime='100'><actions>"
            + "<printMessage message='tick'/></actions></timer>"
            + "<methodInvocation enabled='true'>" + WORK + "<actions><printMessage message='enter'/>"
            + "<waitForFinish/><printMessage message='exit'/></actions></methodInvocation>"
            + "<heapThreshold enabled='true' threshold='0'><actions><printMessage message='heap'/></actions></heapThreshold>"
            + "<heapThreshold threshold='0'><actions><printMessage message='disabled'/></actions></heapThreshold>"
            + "<jvmStop enabled='true'><actions><stopRecording cpu='true'/>"
            + "<saveSnapshot file='%SNAP%' number='true'/><printMessage message='stopped'/></actions></jvmStop>"
            + "</triggers></session></sessions></config>";

    @Test
    void triggersOfTheConfigRunTheirActions(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("trigger.log");
        Path config = dir.resolve("config.xml");
        Files.writeString(config, CONFIG.replace("%LOG%", log.toString()).replace("%SNAP%", dir.resolve("s").toString()));
        String out = ProbeTestSupport.runUnderAgent(dir, "config=" + config + ",id=2", TriggerConfigTest.class.getName(), log.toString());

        List<String> lines = Files.readAllLines(log);
        assertEquals(List.of("started", "enter", "in work", "exit"), lines.stream()
                .filter(l -> !l.equals("tick") && !l.equals("heap")).limit(4).toList(), out);
        assertEquals("stopped", lines.get(lines.size() - 1), out);
        assertEquals(2, lines.stream().filter("tick"::equals).count(), lines.toString());
        // the heap stays above 0 % for every Sampler tick: one execution, and none of the disabled trigger
        assertEquals(1, lines.stream().filter("heap"::equals).count(), lines.toString());
        assertFalse(lines.contains("wrong session") || lines.contains("disabled"), lines.toString());
        // the actions' settings reach the engine under their own names
        for (String s : new String[] {"CPU recording started (reset data: 1)", "allocation recording started (reset data: 1)",
                "call tracer started (cap 100, record filtered: 1)", "monitor recording started (blocking threshold 5, waiting threshold 7)",
                "CPU recording stopped", "snapshot saved"})
            assertTrue(out.contains(s), s + " in " + out);
        assertTrue(Files.size(dir.resolve("s_1.snapshot")) > 0);
        assertFalse(out.contains("Exception"), out);
    }

    static final String GROUPS = "<config><sessions><session id='3'><probes/><triggers logTarget='file' logFile='%LOG%'>"
            + "<methodInvocation enabled='true' groupId='g1'>" + WORK + "<actions><printMessage message='g1'/></actions></methodInvocation>"
            + "<methodInvocation enabled='true' groupId='g2'>" + WORK + "<actions><printMessage message='g2'/></actions></methodInvocation>"
            + "</triggers></session></sessions></config>";

    /** Trigger groups and all triggers switched through the Controller API while the trigger method is called. */
    @Test
    void controllerSwitchesTriggerGroups(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("trigger.log");
        Path config = dir.resolve("config.xml");
        Files.writeString(config, GROUPS.replace("%LOG%", log.toString()));
        String out = ProbeTestSupport.runUnderAgent(dir, "config=" + config + ",id=3", Groups.class.getName(), log.toString());
        assertEquals(List.of("call", "g1", "g2", "g1 off", "call", "g2", "all off", "call", "g1 on", "call",
                "all on", "call", "g1", "g2", "unknown group refused"), Files.readAllLines(log), out);
    }

    public static class Groups {
        public static void main(String[] args) throws Exception {
            Path log = Path.of(args[0]);
            for (int i = 0; i < 300 && ProbeTestSupport.intercepted("work") == null; i++)
                Thread.sleep(50);
            int id = ProbeTestSupport.intercepted("work").getInterceptorId();
            call(id, log, "call");
            Controller.enableTriggerGroup(false, "g1");
            call(id, log, "g1 off", "call");
            Controller.enableTriggers(false);
            call(id, log, "all off", "call");
            Controller.enableTriggerGroup(true, "g1");
            call(id, log, "g1 on", "call");
            Controller.enableTriggers(true);
            call(id, log, "all on", "call");
            try {
                Controller.enableTriggerGroup(true, "g3");
            } catch (IllegalArgumentException e) {
                Files.write(log, List.of("unknown group refused"), StandardOpenOption.APPEND);
            }
        }

        static void call(int id, Path log, String... lines) throws Exception {
            Files.write(log, Arrays.asList(lines), StandardOpenOption.APPEND);
            InterceptionCallee.__ejt_i_enter(id, TriggerConfigTest.class, TriggerConfigTest.class.getName(), "work", "()V", null, new Object[0]);
            InterceptionCallee.__ejt_i_exit(null, id, TriggerConfigTest.class, TriggerConfigTest.class.getName(), "work", "()V");
        }
    }

    /** The child: waits for the jvmStart actions, calls the trigger method as instrumented code would. */
    public static void main(String[] args) throws Exception {
        Path log = Path.of(args[0]);
        for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("started")); i++)
            Thread.sleep(50);
        int id = ProbeTestSupport.intercepted("work").getInterceptorId();
        String className = TriggerConfigTest.class.getName();
        InterceptionCallee.__ejt_i_enter(id, TriggerConfigTest.class, className, "work", "()V", null, new Object[0]);
        work(log);
        InterceptionCallee.__ejt_i_exit(null, id, TriggerConfigTest.class, className, "work", "()V");
        // two Sampler ticks with the heap above the threshold
        Thread.sleep(2500);
    }

    static void work(Path log) throws Exception {
        Files.write(log, Arrays.asList("in work"), StandardOpenOption.APPEND);
    }
}
