package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.collect.SnapshotReader;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.IdMapper;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Shared by the probe tests: switch a probe's recording on through the agent, read its payloads. */
public class ProbeTestSupport {

    /** Starts recording of the named probe (e.g. "builtin.JdbcProbe") as the GUI or a trigger would. */
    public static PayloadCollector record(String probeName) {
        Agent.setProbeRecording(probeName, true, true, false);
        PayloadCollector collector = ProbeHandler.getJavaCollector().getProbeContext(probeName).getCollector();
        collector.clearPayloads();
        return collector;
    }

    /** The descriptions of the payloads the probe holds now. */
    public static List<String> payloads(PayloadCollector collector) {
        List<String> result = new ArrayList<>();
        for (Object payload : collector.getPayloads()) {
            result.add(((BasePayloadInfo)payload).getDescription());
        }
        return result;
    }

    /**
     * Runs a main class of the tests in a JVM of its own under the agent, the stand-in's options
     * (e.g. "config=<file>,id=2") after its path; gives the output once it has ended well.
     */
    public static String runUnderAgent(Path dir, String options, String... mainAndArgs) throws Exception {
        List<String> args = new ArrayList<>(Files.readAllLines(Path.of(System.getProperty("zendeno.args"))));
        args.set(0, args.get(0) + "=" + options);
        Path argsFile = Files.write(dir.resolve("args"), args);
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "@" + argsFile, "-cp", System.getProperty("zendeno.testClasses")));
        command.addAll(List.of(mainAndArgs));
        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, java.exitValue(), out);
        return out;
    }

    /** The interception the agent registered for a method of this name (from the config), null while there is none. */
    public static InterceptionDefinition intercepted(String methodName) {
        for (Object definition : InterceptionCallee.getNoProbeMethods()) {
            if (((InterceptionDefinition) definition).getMethodName().equals(methodName))
                return (InterceptionDefinition) definition;
        }
        return null;
    }

    /** Asserts that each intercepted method of the classes under the prefix exists with its descriptor; gives their number. */
    public static int assertInterceptedMethodsExist(InterceptionMethod[] methods, String classPrefix) throws Exception {
        int checked = 0;
        for (InterceptionMethod method : methods) {
            if (method.getClassName() == null || !method.getClassName().startsWith(classPrefix)) {
                continue;
            }
            boolean found = false;
            for (Method m : Class.forName(method.getClassName().replace('/', '.')).getMethods()) {
                found |= m.getName().equals(method.getMethodName()) && MethodType.methodType(m.getReturnType(),
                        m.getParameterTypes()).toMethodDescriptorString().equals(method.getMethodSignature());
            }
            assertTrue(found, method.toString());
            checked++;
        }
        return checked;
    }

    /** The probes' part of a snapshot file that the stand-in wrote (format version 38), by probe name. */
    public static Map<String, SnapshotReader> readSnapshot(File file) throws Exception {
        Map<Integer, Descriptor> descriptors = new HashMap<>();
        DescriptorTable table = new DescriptorTable() {
            public Descriptor getDescriptorByName(String name) {
                return null;
            }

            public Descriptor getDescriptorById(int id) {
                return descriptors.computeIfAbsent(id, k -> new Descriptor(k, null));
            }
        };
        IdMapper ids = id -> id;
        Map<String, SnapshotReader> probes = new HashMap<>();
        try (ProfileDataInput in = new ProfileDataInput(new BufferedInputStream(new FileInputStream(file)))) {
            int times = in.readInt();
            for (int i = 0; i < times; i++) {
                in.readInt();
            }
            while (in.readBoolean()) {
                String name = in.readUTF();
                SnapshotReader reader = new SnapshotReader(null, null, null);
                reader.read(in, ids, table, 38);
                probes.put(name, reader);
            }
            while (in.readBoolean()) {
                new TypedPayloadInfo().readFromStream(in, ids, table, 38);
            }
            while (in.readBoolean()) {
                table.getDescriptorById(in.readInt()).setDescription(in.readUTF());
            }
            assertEquals(-1, in.read());
        }
        return probes;
    }

    /** A recording context of a new custom probe with these meta data (see TestProbe). */
    public static ProbeInterceptorContext custom(ProbeMetaData metaData) {
        return ProbeRegistry.createProbeFor(new TestProbe(metaData));
    }

    /** A custom probe that records only what a test hands its context; it intercepts nothing itself. */
    public static class TestProbe implements InterceptorProbe {
        private final ProbeMetaData metaData;

        public TestProbe(ProbeMetaData metaData) {
            this.metaData = metaData;
        }

        public ProbeMetaData getMetaData() {
            return metaData;
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        public void interceptionEnter(InterceptorContext c, Object t, Class k, String cn, String m, String s, Object[] a) {
        }

        public void interceptionExit(InterceptorContext c, Class k, String cn, String m, String s, Object r) {
        }

        public void interceptionExceptionExit(InterceptorContext c, Class k, String cn, String m, String s, Throwable t) {
        }
    }
}
