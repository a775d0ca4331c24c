package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.Util;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the triggers rest on. Agent classes come from the boot loader, so their package-private
 * members are reached by reflection.
 */
class TriggerRulesTest {

    static XMLElement xml(String text) throws Exception {
        XMLElement element = new XMLElement();
        element.parseFromReader(new StringReader(text));
        return element;
    }

    /** A threshold trigger whose actions release a permit. */
    static class Threshold {
        final Semaphore fired = new Semaphore(0);
        final RuntimeTrigger trigger;
        final Method check;

        Threshold(String attributes) throws Exception {
            Constructor c = Class.forName("com.zendeno.agent.triggers.ThresholdManager$ThresholdTrigger").getDeclaredConstructor(XMLElement.class);
            c.setAccessible(true);
            trigger = (RuntimeTrigger)c.newInstance(xml("<heapThreshold enabled='true' " + attributes + "><actions/></heapThreshold>"));
            trigger.getActions().add(new TriggerAction() {
                public void execute() {
                    fired.release();
                }
            });
            check = trigger.getClass().getDeclaredMethod("check", int.class, long.class);
            check.setAccessible(true);
        }

        void fires(int value, long now) throws Exception {
            check.invoke(trigger, value, now);
            assertTrue(fired.tryAcquire(5, TimeUnit.SECONDS), value + " at " + now + " executes the actions");
        }

        void quiet(int value, long now) throws Exception {
            check.invoke(trigger, value, now);
            assertFalse(fired.tryAcquire(100, TimeUnit.MILLISECONDS), value + " at " + now + " executes nothing");
        }
    }

    @Test
    void thresholdTriggers() throws Exception {
        // reached threshold held for minimumTime (2 s); then inhibited for 10 s
        Threshold t = new Threshold("threshold='80' minimumTime='2' minimumTimeUnit='s' inhibitDuplicateTime='10' inhibitDuplicateTimeUnit='s'");
        t.quiet(79, 0);
        t.quiet(80, 1000);
        t.quiet(85, 2999);
        t.fires(85, 3000);
        t.quiet(90, 4000);
        t.quiet(10, 5000);
        t.quiet(90, 5000);
        t.quiet(90, 7000);
        t.fires(90, 13000);

        // one stay above the threshold executes once; any drop below re-arms
        t = new Threshold("threshold='50'");
        t.fires(60, 0);
        t.quiet(60, 1000);
        t.quiet(40, 2000);
        t.fires(60, 3000);

        // with useBelowTime only a drop that lasts minimumBelowTime (1 min) re-arms
        t = new Threshold("threshold='50' useBelowTime='true' minimumBelowTime='1' minimumBelowTimeUnit='m'");
        t.fires(50, 0);
        t.quiet(40, 2000);
        t.quiet(60, 30000);
        t.quiet(40, 40000);
        t.quiet(40, 99999);
        t.quiet(40, 100000);
        t.fires(60, 100001);

        // an unknown value (-1) does not break a stay above the threshold
        t = new Threshold("threshold='50' minimumTime='2000'");
        t.quiet(60, 0);
        Method checkList = ThresholdManager.class.getDeclaredMethod("check", List.class, int.class, long.class);
        checkList.setAccessible(true);
        checkList.invoke(null, List.of(t.trigger), -1, 1000L);
        t.fires(60, 2000);

        // ThresholdManager.check hands the heap value to heapThreshold triggers, the CPU value to
        // cpuThreshold triggers. 101 % is never reached by the Sampler's own calls.
        Threshold heap = new Threshold("threshold='101'");
        Threshold cpu = new Threshold("threshold='101'");
        Method setTriggers = ThresholdManager.class.getDeclaredMethod("setTriggers", List.class, List.class);
        setTriggers.setAccessible(true);
        setTriggers.invoke(null, new ArrayList(List.of(cpu.trigger)), new ArrayList(List.of(heap.trigger)));
        try {
            ThresholdManager.check(101, -1);
            assertTrue(heap.fired.tryAcquire(5, TimeUnit.SECONDS));
            ThresholdManager.check(-1, 101);
            assertTrue(cpu.fired.tryAcquire(5, TimeUnit.SECONDS));
            assertFalse(heap.fired.tryAcquire(100, TimeUnit.MILLISECONDS) || cpu.fired.tryAcquire(1));
        } finally {
            setTriggers.invoke(null, new ArrayList(), new ArrayList());
        }
    }

    /** A trigger that keeps what changeEnabled was last told. */
    static class Switch extends RuntimeTrigger {
        Boolean state;

        Switch(String attributes) throws Exception {
            super(xml("<timer " + attributes + "><actions/></timer>"));
        }

        protected void changeEnabled(boolean enabled) {
            state = enabled;
        }
    }

    @Test
    void enablingTriggersAndGroups() throws Exception {
        Switch a = new Switch("enabled='true' groupId='g1'");
        Switch b = new Switch("groupId='g2'");
        assertTrue(a.isEnabled());
        assertFalse(b.isEnabled());
        Field triggers = TriggerManager.class.getDeclaredField("triggers");
        triggers.setAccessible(true);
        Object saved = triggers.get(null);
        triggers.set(null, new ArrayList(List.of(a, b)));
        try {
            TriggerManager.enableTriggerGroup(false, "g1");
            assertEquals(false, a.state);
            assertFalse(a.isEnabled());
            assertNull(b.state);
            TriggerManager.enableTriggerGroup(true, "g2");
            assertEquals(true, b.state);

            TriggerManager.enableTriggers(false);
            assertEquals(false, b.state);
            assertFalse(b.isEnabled());
            // while all are off, switching a group on does not reach the trigger
            TriggerManager.enableTriggerGroup(true, "g1");
            assertEquals(false, a.state);
            TriggerManager.enableTriggers(true);
            assertEquals(true, a.state);
            assertEquals(true, b.state);

            assertThrows(IllegalArgumentException.class, () -> TriggerManager.enableTriggerGroup(true, "g3"));
        } finally {
            triggers.set(null, saved);
            TriggerManager.globalEnabled = true;
        }
    }

    @Test
    void configValues() throws Exception {
        XMLElement e = xml("<a i=' 7 ' b='true' s='x'><!-- c --> text <b/><c/></a>");
        assertEquals(7, e.getIntAttribute("i", 3));
        assertEquals(3, e.getIntAttribute("j", 3));
        assertTrue(e.getBooleanAttribute("b", false));
        assertTrue(e.getBooleanAttribute("none", true));
        assertEquals("x", e.getStringAttribute("s", "y"));
        assertEquals("y", e.getStringAttribute("none", "y"));
        assertNull(e.getStringAttribute("none"));
        assertEquals(2, e.getChildren().size());
        assertEquals("c", ((XMLElement)e.getChildren().get(1)).getName());

        assertEquals(7200000L, TriggerManager.getTimeMillis(2, "h"));
        assertEquals(3600000000L, TriggerManager.getTimeMillis(1000, "h"));
        assertEquals(180000L, TriggerManager.getTimeMillis(3, "m"));
        assertEquals(4000L, TriggerManager.getTimeMillis(4, "s"));
        assertEquals(5L, TriggerManager.getTimeMillis(5, null));
    }

    @Test
    void snapshotFileNames(@TempDir Path dir) throws Exception {
        String base = dir.resolve("s").toString();
        assertEquals(base + ".snapshot", Util.getSnapshotFilename(base, ".snapshot", false));
        assertEquals(base + ".snapshot", Util.getSnapshotFilename(base + ".snapshot", ".snapshot", false));
        assertEquals(base + "_1.snapshot", Util.getSnapshotFilename(base + ".snapshot", ".snapshot", true));
        Files.createFile(Path.of(base + "_1.snapshot"));
        Files.createFile(Path.of(base + "_2.snapshot"));
        assertEquals(base + "_3.snapshot", Util.getSnapshotFilename(base, ".snapshot", true));
    }
}
