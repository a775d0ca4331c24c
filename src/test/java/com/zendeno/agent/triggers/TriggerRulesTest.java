package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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
}
