package com.zendeno.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import static com.zendeno.agent.util.Evaluation.*;
import static org.junit.jupiter.api.Assertions.*;

/** The filters the native side evaluates through Evaluation's static methods: scripts, primitives, strings. */
class EvaluationTest {

    static Object call(String name, Object... args) throws Exception {
        for (Method m : Evaluation.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void addScript(boolean reset, File classes, String name) throws Exception {
        call("addScriptClass", reset, name, Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath()));
    }

    @Test
    void scriptFilterRunsInTheLoaderOfTheValue(@TempDir File dir) throws Exception {
        File filter = SerialVersionUidTest.compile(new File(dir, "filter"), "Filter",
                "package zscript; public class Filter implements com.zendeno.agent.util.Script {"
                        + " static class Check { static Boolean ok(Object v) { return v.toString().startsWith(\"ok\"); } }"
                        + " public Object evaluate(Object[] args) {"
                        + "  Object v = args[0];"
                        + "  if (v instanceof Thread) throw new IllegalStateException(\"no threads\");"
                        + "  if (v instanceof Integer) return \"x\".repeat((Integer)v);"
                        + "  return Check.ok(v); } }");
        // the main class first (starting a new script), then the classes it uses
        addScript(true, filter, "zscript.Filter");
        addScript(false, filter, "zscript.Filter$Check");
        assertEquals(true, call("evalBooleanExpression", "ok-1", null));
        assertEquals(false, call("evalBooleanExpression", "bad", null));
        assertEquals(false, call("evalBooleanExpression", null, null));
        assertEquals(false, call("evalBooleanExpression", Thread.currentThread(), null));
        assertTrue(((String)call("getLastException")).contains("no threads"));
        assertNull(call("getLastException"));
        assertEquals("xxx", call("runStringScript", 3));
        String longResult = (String)call("runStringScript", 2000);
        assertEquals(1000, longResult.length());
        assertTrue(longResult.endsWith("x..."));

        // a new script replaces the old one; it sees the classes of the loader its value comes from
        File itemFilter = SerialVersionUidTest.compile(new File(dir, "item"), "Item",
                "package zapp; public class Item { public boolean ok() { return true; } }",
                "ItemFilter",
                "package zscript; public class ItemFilter implements com.zendeno.agent.util.Script {"
                        + " public Object evaluate(Object[] args) { return ((zapp.Item)args[0]).ok(); } }");
        addScript(true, itemFilter, "zscript.ItemFilter");
        assertTrue(new File(itemFilter, "zscript/ItemFilter.class").delete()); // only the script loader has it
        Object item = SerialVersionUidTest.loader(itemFilter).loadClass("zapp.Item").getConstructor().newInstance();
        assertEquals(true, call("evalBooleanExpression", item, null));
        assertEquals(false, call("evalBooleanExpression", "ok-1", null));
        assertNotNull(call("getLastException"));

        // two threads at once: each script sees the value of its own thread
        File both = SerialVersionUidTest.compile(new File(dir, "both"), "Both",
                "package zscript; public class Both implements com.zendeno.agent.util.Script {"
                        + " public Object evaluate(Object[] args) throws Exception {"
                        + "  ((java.util.concurrent.CyclicBarrier)((Object[])args[0])[0]).await(20, java.util.concurrent.TimeUnit.SECONDS);"
                        + "  return ((Object[])args[0])[1] == Thread.currentThread(); } }");
        addScript(true, both, "zscript.Both");
        CyclicBarrier barrier = new CyclicBarrier(2);
        FutureTask<Object> other = new FutureTask<>(() -> call("evalBooleanExpression", new Object[]{barrier, Thread.currentThread()}, null));
        new Thread(other).start();
        assertEquals(true, call("evalBooleanExpression", new Object[]{barrier, Thread.currentThread()}, null));
        assertEquals(true, other.get());
    }

    @Test
    void primitiveValuesAndArrays() throws Exception {
        Object intRange = call("getPrimitiveParameters", ZENDENO_INT, "3", "7", PRIMITIVE_VALUE);
        assertEquals(true, call("evalPrimitive", 5, intRange));
        assertEquals(false, call("evalPrimitive", 8, intRange));
        // a Long holds no int: not found
        assertEquals(false, call("evalPrimitive", 5L, intRange));
        assertEquals(true, call("evalPrimitive", true, call("getPrimitiveParameters", ZENDENO_BOOLEAN, "true", null, PRIMITIVE_VALUE)));
        assertEquals(true, call("evalPrimitive", 'c', call("getPrimitiveParameters", ZENDENO_CHAR, "a", "f", PRIMITIVE_VALUE)));
        assertEquals(false, call("evalPrimitive", 'x', call("getPrimitiveParameters", ZENDENO_CHAR, "a", "f", PRIMITIVE_VALUE)));

        int[] values = {1, 2, 1, 2, 3, 4};
        assertEquals(true, call("evalPrimitive", values, call("getPrimitiveParameters", ZENDENO_INT, "2,3", "", CONTAINS)));
        assertEquals(false, call("evalPrimitive", values, call("getPrimitiveParameters", ZENDENO_INT, "3,2", "", CONTAINS)));
        assertEquals(true, call("evalPrimitive", values, call("getPrimitiveParameters", ZENDENO_INT, "1,2,1", "", STARTS_WITH)));
        assertEquals(true, call("evalPrimitive", values, call("getPrimitiveParameters", ZENDENO_INT, "3,4", "", ENDS_WITH)));
        assertEquals(false, call("evalPrimitive", values, call("getPrimitiveParameters", ZENDENO_INT, "1,2", "", EQUALS)));
        assertEquals(false, call("evalPrimitive", new long[]{2, 3}, call("getPrimitiveParameters", ZENDENO_INT, "2,3", "", CONTAINS)));
        assertEquals(true, call("evalPrimitive", "abcd".toCharArray(), call("getPrimitiveParameters", ZENDENO_CHAR, "bc", "", CONTAINS)));
    }

    @Test
    void toStringFilters() throws Exception {
        assertEquals(true, call("evalToString", new StringBuilder("xxABCxx"), call("getStringParameters", "abc", CONTAINS, true)));
        assertEquals(false, call("evalToString", new StringBuilder("xxABCxx"), call("getStringParameters", "abc", CONTAINS, false)));
        assertEquals(true, call("evalToString", new StringBuilder("xxABCxx"), call("getStringParameters", "\\D+c\\w+", REGEXP, true)));
        Object thrower = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException("boom");
            }
        };
        assertEquals("[toString() threw an exception: java.lang.IllegalStateException: boom]", call("getToString", thrower, null));
    }
}
