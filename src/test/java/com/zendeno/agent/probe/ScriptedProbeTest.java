package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.util.SerialVersionUidTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A scripted probe of the session config: the agent reads it at start, its scripts come from the
 * stand-in's scripts= folder, and a child JVM calls the configured method as instrumented code does.
 */
class ScriptedProbeTest {

    static final String SIGNATURE = "(Ljava/lang/String;)V";

    static final String CONFIG = "<config><sessions><session id='1'><probes/><triggers/><customProbes>"
            + "<customProbe name='Work'><metaDataScript compiledClassName='zs.Meta'/><telemetryDataScript enabled='false'/>"
            + "<methodGroup><enterScript compiledClassName='zs.Enter'/><exitScript compiledClassName='zs.Exit'/>"
            + "<exceptionScript enabled='false'/><methods><method className='" + ScriptedProbeTest.class.getName()
            + "' methodName='work' signature='" + SIGNATURE + "'/></methods></methodGroup></customProbe>"
            + "</customProbes></session></sessions></config>";

    static String script(String name, String body) {
        return "package zs; import com.zendeno.api.agent.probe.*; public class " + name
                + " implements com.zendeno.agent.util.Script { public Object evaluate(Object[] a) { " + body + " return null; } }";
    }

    @Test
    void scriptsOfTheConfiguredProbeGiveItsPayloads(@TempDir Path dir) throws Exception {
        Path scripts = SerialVersionUidTest.compile(dir.resolve("scripts").toFile(),
                "Meta", script("Meta", "((ProbeMetaData) a[0]).payload(true);"),
                "Enter", script("Enter", "InterceptorContext c = (InterceptorContext) a[0]; c.push(c.createPayloadInfo(\"work \" + a[2]));"),
                "Exit", script("Exit", "InterceptorContext c = (InterceptorContext) a[0]; c.addPayloadInfo(c.pop().calculateTime(c));"))
                .toPath().resolve("zs");
        Path config = Files.writeString(dir.resolve("config.xml"), CONFIG);
        String out = ProbeTestSupport.runUnderAgent(dir, "config=" + config + ",scripts=" + scripts, ScriptedProbeTest.class.getName());
        assertTrue(out.contains("PAYLOADS [work a, work b]"), out);
        assertFalse(out.contains("Exception"), out);
    }

    /** The child: calls the configured method twice as its instrumented code would. */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 300 && ProbeTestSupport.intercepted("work") == null; i++)
            Thread.sleep(50);
        int id = ProbeTestSupport.intercepted("work").getInterceptorId();
        for (String argument : new String[] {"a", "b"}) {
            InterceptionCallee.__ejt_i_enter(id, ScriptedProbeTest.class, ScriptedProbeTest.class.getName(), "work", SIGNATURE, null, new Object[] {argument});
            InterceptionCallee.__ejt_i_exit(null, id, ScriptedProbeTest.class, ScriptedProbeTest.class.getName(), "work", SIGNATURE);
        }
        ProbeInterceptorContext context = (ProbeInterceptorContext) ProbeTestSupport.intercepted("work").getInstrumentationTarget();
        System.out.println("PAYLOADS " + ProbeTestSupport.payloads(context.getCollector()));
    }
}
