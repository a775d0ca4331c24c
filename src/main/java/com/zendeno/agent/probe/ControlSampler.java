/*
 * Background daemon that wakes on a timer and walks the probe contexts handed to it through
 * setProbes. While ProbeHandler.startTime is set, it pushes the elapsed time to each enabled
 * collector. Otherwise it asks each enabled collector to drop stale entries.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;

class ControlSampler extends Thread {

    /**
     * Must be set through setProbes before the thread is started, because run iterates the array
     * without a null check.
     */
    private ProbeInterceptorContext[] probes;

    ControlSampler() {
        super("_zendeno_control_sampler");
        setDaemon(true);
    }

    public void setProbes(ProbeInterceptorContext[] probes) {
        this.probes = probes;
    }

    public void run() {
        while (true) {
            try {
                // Polls every 100 ms while a start time is set and every 1000 ms otherwise. An
                // interrupt only ends the current sleep early.
                sleep(ProbeHandler.startTime != -1L ? 100 : 1000);
            } catch (InterruptedException e) {
            }
            // Read once into a local so the branch test and the offset calculation use the same
            // value even if ProbeHandler changes it meanwhile.
            long startTime = ProbeHandler.startTime;
            if (startTime > -1L) {
                // For example, startTime 5000 and a current time of 5300 give an offset of 300 ms.
                long timerOffset = System.currentTimeMillis() - startTime;
                for (ProbeInterceptorContext probe : probes) {
                    if (probe.isDisabled()) {
                        continue;
                    }
                    probe.getCollector().updateEntryTimes(timerOffset);
                }
            } else {
                for (ProbeInterceptorContext probe : probes) {
                    if (probe.isDisabled()) {
                        continue;
                    }
                    probe.getCollector().expungeStale();
                }
            }
        }
    }

}
