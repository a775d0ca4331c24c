package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the cpuThreshold and heapThreshold triggers; check is called by the Sampler once per tick.
 */
public class ThresholdManager {

    private static List cpuTriggers = new ArrayList();
    private static List heapTriggers = new ArrayList();

    static synchronized void setTriggers(List cpuTriggers, List heapTriggers) {
        ThresholdManager.cpuTriggers = cpuTriggers;
        ThresholdManager.heapTriggers = heapTriggers;
    }

    /**
     * @param heapUsedPercent used heap in percent of the maximum heap, -1 if unknown
     * @param cpuLoadPercent CPU load in percent, -1 if unknown
     */
    public static synchronized void check(int heapUsedPercent, int cpuLoadPercent) {
        long now = System.currentTimeMillis();
        check(heapTriggers, heapUsedPercent, now);
        check(cpuTriggers, cpuLoadPercent, now);
    }

    private static void check(List triggers, int value, long now) {
        if (value < 0)
            return;
        for (Iterator it = triggers.iterator(); it.hasNext();)
            ((ThresholdTrigger)it.next()).check(value, now);
    }

    static class ThresholdTrigger extends RuntimeTrigger {
        private int threshold;
        private long minimumTime;
        private boolean useBelowTime;
        private long minimumBelowTime;
        private long inhibitDuplicateTime;

        private long aboveSince = -1;
        private long belowSince = -1;
        private long lastExecution = -1;
        // false after an execution until the value was below the threshold (for minimumBelowTime
        // with useBelowTime), so that one stay above the threshold executes the actions once
        private boolean armed = true;

        ThresholdTrigger(XMLElement xmlElement) throws IOException {
            super(xmlElement);
            threshold = xmlElement.getIntAttribute(ConfigUtil.thresholdKey, 0);
            minimumTime = TriggerManager.getTimeMillis(xmlElement.getIntAttribute(ConfigUtil.minimumTimeKey, 0),
                    xmlElement.getStringAttribute(ConfigUtil.minimumTimeUnitKey));
            useBelowTime = xmlElement.getBooleanAttribute(ConfigUtil.useBelowTimeKey, false);
            minimumBelowTime = TriggerManager.getTimeMillis(xmlElement.getIntAttribute(ConfigUtil.minimumBelowTimeKey, 0),
                    xmlElement.getStringAttribute(ConfigUtil.minimumBelowTimeUnitKey));
            inhibitDuplicateTime = TriggerManager.getTimeMillis(xmlElement.getIntAttribute(ConfigUtil.inhibitDuplicateTimeKey, 0),
                    xmlElement.getStringAttribute(ConfigUtil.inhibitDuplicateTimeUnitKey));
        }

        void check(int value, long now) {
            if (value >= threshold) {
                belowSince = -1;
                if (aboveSince < 0)
                    aboveSince = now;
                if (isEnabled() && armed && now - aboveSince >= minimumTime
                        && (lastExecution < 0 || now - lastExecution >= inhibitDuplicateTime)) {
                    lastExecution = now;
                    armed = false;
                    TriggerManager.executeActions(getActions(), false);
                }
            } else {
                aboveSince = -1;
                if (belowSince < 0)
                    belowSince = now;
                if (!armed && (!useBelowTime || now - belowSince >= minimumBelowTime))
                    armed = true;
            }
        }

        protected void changeEnabled(boolean enabled) {
        }
    }
}
