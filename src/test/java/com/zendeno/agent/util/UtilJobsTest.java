package com.zendeno.agent.util;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Wildcards, the config helpers, paths and temp dir, analysis cleanup and the lookups handed to the native side. */
class UtilJobsTest {

    @Test
    void wildcardMatching() {
        assertTrue(WildcardMatcher.matches("com.foo.*", "com.foo.Bar"));
        assertTrue(WildcardMatcher.matches("*.Bar", "com.foo.Bar"));
        assertTrue(WildcardMatcher.matches("com.**o.B*r", "com.foo.Bar"));
        assertTrue(WildcardMatcher.matches("com.fo?.Bar", "com.foo.Bar"));
        assertTrue(WildcardMatcher.matches("*", ""));
        assertFalse(WildcardMatcher.matches("*.Baz", "com.foo.Bar"));
        assertFalse(WildcardMatcher.matches("com.f?.Bar", "com.foo.Bar"));
        assertFalse(WildcardMatcher.matches("com.foo.Bar.x", "com.foo.Bar"));
        assertFalse(WildcardMatcher.matches(null, "com.foo.Bar"));
    }

    @Test
    void configElementsAndProbeNames() throws Exception {
        XMLElement root = new XMLElement();
        root.parseFromReader(new StringReader("<probe name=\"builtin.JdbcProbe\"><metaDataScript enabled=\"false\" compiledClassName=\"p.A\"/>"
                + "<enterScript compiledClassName=\"p.B\"/><probes/></probe>"));
        assertEquals("probes", ConfigUtil.findChildElement(root, "probes").getName());
        assertNull(ConfigUtil.findChildElement(root, "missing", false));
        assertThrows(IOException.class, () -> ConfigUtil.findChildElement(root, "missing"));
        assertEquals("", ConfigUtil.getCompiledClassName(root, "metaDataScript"));
        assertEquals("p.B", ConfigUtil.getCompiledClassName(root, "enterScript"));
        assertEquals("", ConfigUtil.getCompiledClassName(root, "exitScript"));

        // the native side names probes by their id; each registered probe's id gives its name
        int ids = 0;
        for (ProbeInterceptorContext context : ProbeHandler.getJavaCollector().allContexts) {
            if (context.getLimit() < 0) {
                assertEquals(context.getName(), ConfigUtil.probeClassName(context.getLimit()));
                ids++;
            }
        }
        assertTrue(ids >= 15, "probes with an id: " + ids);
        assertThrows(RuntimeException.class, () -> ConfigUtil.probeClassName(-99));
        for (String name : List.of("builtin.ServletProbe", "builtin.JdbcProbe", "builtin.PersistenceProbe", "builtin.MongoDbProbe",
                "builtin.JmsProbe", "builtin.RmiProbe", "builtin.TrackingInterceptor")) {
            ConfigUtil.createProbe(name).configure(root);
        }
        assertNull(ConfigUtil.createProbe("builtin.FileProbe"));
    }

    @Test
    void pathBytesAndTempDir(@TempDir File dir) throws Exception {
        File file = new File("snapshots/run.jzs");
        byte[] bytes = NativePaths.getPathBytes(file, true);
        assertEquals(0, bytes[bytes.length - 1]);
        assertEquals(file.getAbsolutePath(), NativePaths.decodePathRange(bytes, 0, bytes.length - 1));
        assertNull(NativePaths.getPathBytes(null, false));

        // zendeno.tmpdir first, then ZENDENO_TMPDIR, then java.io.tmpdir; a name that is no directory is passed over
        File fromProperty = new File(dir, "prop");
        File fromEnv = new File(dir, "env");
        assertTrue(fromProperty.mkdir() && fromEnv.mkdir());
        assertEquals(fromProperty.getCanonicalPath(), tempDir(fromProperty.getPath(), fromEnv.getPath()));
        assertEquals(fromEnv.getCanonicalPath(), tempDir(new File(dir, "none").getPath(), fromEnv.getPath()));
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath(), tempDir("", null));
    }

    /** The temp dir that main resolves in a JVM of its own. */
    static String tempDir(String property, String env) throws Exception {
        ProcessBuilder java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dzendeno.tmpdir=" + property,
                "-cp", SerialVersionUidTest.agentClasses() + File.pathSeparator + System.getProperty("zendeno.testClasses")
                        + File.pathSeparator + System.getProperty("java.class.path"), UtilJobsTest.class.getName());
        java.environment().remove("ZENDENO_TMPDIR");
        if (env != null) java.environment().put("ZENDENO_TMPDIR", env);
        return new String(java.redirectErrorStream(true).start().getInputStream().readAllBytes()).trim();
    }

    public static void main(String[] args) {
        System.out.println(NativePaths.getTempDir());
    }

    @Test
    void cleanAnalysisRemovesOnlyFinishedAnalyses(@TempDir File dir) throws Exception {
        File snapshot = new File(dir, "a.jzs");
        File analysis = new File(dir, "a.jzs.analysis");
        assertTrue(new File(analysis, "sub").mkdirs());
        Files.write(new File(analysis, "sub/instances.dat").toPath(), new byte[3]);
        Files.write(new File(analysis, "check.dat").toPath(), new byte[3]);
        File unfinished = new File(dir, "b.jzs.analysis");
        assertTrue(unfinished.mkdir());
        Files.write(new File(unfinished, "main.dat").toPath(), new byte[3]);

        AnalysisFiles.cleanAnalysis(snapshot);
        AnalysisFiles.cleanAnalysis(new File(dir, "b.jzs"));
        assertFalse(analysis.exists());
        assertTrue(new File(unfinished, "main.dat").exists());
    }

    /** As the native side uses them: the lookup method found by name, called with a direct buffer and a key length. */
    @Test
    void byteKeyLookups() throws Exception {
        StringPairSet pairs = new StringPairSet();
        Set<String> subclasses = new HashSet<>();
        Map<String, Object> names = new HashMap<>();
        names.put("com/foo/Bär", pairs);
        names.put("a", subclasses);
        ByteKeyMap keyMap = new ByteKeyMap(names);
        byte[] key = "com/foo/Bär".getBytes(StandardCharsets.UTF_8);
        assertEquals(key.length, keyMap.getMaxKeyLength());
        ByteBuffer buffer = ByteBuffer.allocateDirect(keyMap.getMaxKeyLength());
        Method lookup = ByteKeyMap.lookupMethod();

        buffer.put(key).clear();
        Object found = lookup.invoke(keyMap, buffer, key.length);
        assertSame(pairs, found);
        Method addPair = StringPairSet.class.getMethod("addPair", String.class, String.class);
        assertEquals(true, addPair.invoke(found, "field", "Type"));
        assertEquals(false, addPair.invoke(found, "field", "Type"));
        assertEquals(1, pairs.size());
        buffer.clear();
        assertNull(lookup.invoke(keyMap, buffer, 3));
        buffer.clear();
        buffer.put((byte)'a').clear();
        assertSame(subclasses, lookup.invoke(keyMap, buffer, 1));
        assertEquals(names, new HashMap<>(keyMap));

        Utf8StringSet set = new Utf8StringSet(Set.of("java/lang/Thread", "Bär"));
        Method contains = Utf8StringSet.getContainsMethod();
        buffer.clear();
        buffer.put("Bär".getBytes(StandardCharsets.UTF_8)).clear();
        assertEquals(true, contains.invoke(set, buffer, 4));
        buffer.clear();
        assertEquals(false, contains.invoke(set, buffer, 3));
        assertEquals(Set.of("java/lang/Thread", "Bär"), new HashSet<>(set));
    }
}
