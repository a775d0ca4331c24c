package com.zendeno.agent.util;

import com.zendeno.agent.InstrumentationCallee;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The serialVersionUID the instrumented classes get from InstrumentationCallee in place of ObjectStreamClass's. */
public class SerialVersionUidTest {

    static class Plain implements Serializable {
        int a;
        public volatile long[] c;
        public Plain() {}
        Plain(int a) {}
        protected synchronized Object run(String s, int[][] t) { return null; }
        void run(long x) {}
    }

    private static class WithClinit extends Plain implements Runnable, Comparable<WithClinit> {
        static final Object LOCK = new Object();
        private static int hidden;
        private transient int skipped;
        private int kept;
        private WithClinit() {}
        private void secret() {}
        public void run() {}
        public int compareTo(WithClinit o) { return 0; }
    }

    interface Marker extends Serializable, Runnable {
        void mark();
    }

    interface EmptyMarker extends Serializable {}

    @Test
    void defaultSuidIsTheOneOfObjectStreamClass() {
        Class<?>[] classes = {Plain.class, WithClinit.class, Marker.class, EmptyMarker.class, Plain[].class, int[][].class};
        for (Class<?> c : classes) {
            assertEquals(ObjectStreamClass.lookup(c).getSerialVersionUID(), InstrumentationCallee.__ejt_computeDefaultSUID(c), c.getName());
        }
        assertEquals(0L, InstrumentationCallee.__ejt_computeDefaultSUID(Object.class));
        Class<?> proxy = Proxy.getProxyClass(getClass().getClassLoader(), Marker.class);
        assertEquals(0L, InstrumentationCallee.__ejt_computeDefaultSUID(proxy));
    }

    /**
     * A native method that the instrumentation wrapped (renamed to __ejt_nmp_name, with a plain
     * method under the old name) keeps the serialVersionUID of the class as written.
     */
    @Test
    void nativeMethodProxiesKeepTheOriginalSuid(@TempDir File dir) throws Exception {
        Class<?> original = loader(compile(new File(dir, "a"), "Native", "package sz; public class Native implements java.io.Serializable {"
                + " public native int work(int x); static native void boot(); public void plain() {} }")).loadClass("sz.Native");
        Class<?> instrumented = loader(compile(new File(dir, "b"), "Native", "package sz; public class Native implements java.io.Serializable {"
                + " public int work(int x) { return __ejt_nmp_work(x); } public native int __ejt_nmp_work(int x);"
                + " static void boot() { __ejt_nmp_boot(); } static native void __ejt_nmp_boot(); public void plain() {} }")).loadClass("sz.Native");
        long expected = ObjectStreamClass.lookup(original).getSerialVersionUID();
        assertNotEquals(expected, ObjectStreamClass.lookup(instrumented).getSerialVersionUID());
        assertEquals(expected, SuidCalculator.computeSerialVersionUID(instrumented));
    }

    /** Where the JDK's static-initializer check can't be reached (java.io not opened), no serialVersionUID is made up. */
    @Test
    void noSuidWithoutTheStaticInitializerCheck() throws Exception {
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                agentClasses() + File.pathSeparator + System.getProperty("zendeno.testClasses"), SerialVersionUidTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals("no SUID\nno SUID\n", out);
    }

    public static void main(String[] args) {
        for (int i = 0; i < 2; i++) {
            try {
                System.out.println("SUID " + SuidCalculator.computeSerialVersionUID(WithClinit.class));
            }
            catch (InternalError e) {
                System.out.println("no SUID");
            }
        }
    }

    /** Compiles the sources (file name, text, ...) into dir against the agent's classes. */
    public static File compile(File dir, String... namesAndSources) throws IOException {
        assertTrue(dir.mkdirs());
        List<String> args = new ArrayList<>(List.of("-proc:none", "-d", dir.getPath(), "-cp", agentClasses() + File.pathSeparator + System.getProperty("java.class.path")));
        for (int i = 0; i < namesAndSources.length; i += 2) {
            File source = new File(dir, namesAndSources[i] + ".java");
            Files.writeString(source.toPath(), namesAndSources[i + 1]);
            args.add(source.getPath());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return dir;
    }

    static ClassLoader loader(File dir) throws IOException {
        return new URLClassLoader(new URL[]{dir.toURI().toURL()}, SerialVersionUidTest.class.getClassLoader());
    }

    /** The agent's classes: the -Xbootclasspath/a entry of the argument file. */
    static String agentClasses() throws IOException {
        return Files.readAllLines(Paths.get(System.getProperty("zendeno.args"))).stream()
                .filter(l -> l.startsWith("-Xbootclasspath/a:")).findFirst().orElseThrow().substring(18);
    }
}
