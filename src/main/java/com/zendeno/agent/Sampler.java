/*
 * Runs a daemon loop that samples memory and management metrics about once a second and passes
 * them to native code through doSampling. The first run sends each metric's name, id and starting
 * value to the native side through initAllDescriptions. In normal mode each tick also checks
 * memory and CPU thresholds, and when the native side reports ready it runs probe sampling under
 * the collector's telemetryTimes lock; after a set number of ticks it registers the MBean once. In
 * perfino mode the loop ends as soon as native sampling returns false.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.ThresholdManager;
import com.zendeno.agent.util.MemoryUsageSampler;

import java.util.List;

public class Sampler extends Thread {

    /**
     * Its return value is the ready flag: it gates probe sampling in normal mode and ends the
     * thread in perfino mode.
     */
    private native boolean doSampling(long totalMemory, long free, long[] samples);

    public native void initDescriptions(String[] names, int[] ids, long[] samples);

    private boolean perfino;
    /**
     * Static, so every Sampler and getAvailablePermGen read the same sampler.
     */
    private static MemoryUsageSampler managementDataProvider = new MemoryUsageSampler();
    /**
     * Cleared before initAllDescriptions runs, so only the first Sampler started sends
     * descriptions.
     */
    private static boolean firstInit = true;

    public Sampler(String name, boolean perfino) {
        super(name);
        this.perfino = perfino;
        this.setDaemon(true);
        this.setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
        if (Sampler.firstInit) {
            Sampler.firstInit = false;
            initAllDescriptions();
        }

        // Counts ticks toward MBean registration, starting at 1.
        int state = 1;
        managementDataProvider.resetSampleTime();
        Runtime runtime = Runtime.getRuntime();

        while (true) {
            boolean ready;
            try {
                long[] result = managementDataProvider.sampleMetrics(true);
                long totalMemory = runtime.totalMemory();
                long free = runtime.freeMemory();
                int memoryUsage = -1;
                long max = runtime.maxMemory();
                if (max != Long.MAX_VALUE) {
                    // Percent of the maximum heap in use, truncated: total 512 MB, free 128 MB and
                    // max 1024 MB give 100*384/1024 = 37. It stays -1 when the maximum is
                    // unbounded (Long.MAX_VALUE).
                    memoryUsage = (int)((100L * (totalMemory - free)) / max);
                }

                ready = doSampling(totalMemory, free, result);
                if (!perfino) {
                    ThresholdManager.check(memoryUsage, managementDataProvider.getCpuLoad());
                    synchronized (ProbeHandler.getJavaCollector().telemetryTimes) {
                        if (ready) {
                            ProbeHandler.doSampling();
                        }
                    }
                }
                else if (!ready) {
                    // perfino mode stops sampling once the native side reports no more work
                    return;
                }
            } catch (Throwable playsafe) {
            }
            finally {
                // Also runs after the perfino return, so the thread sleeps one more second before
                // it ends. Any failure in the tick was already swallowed, so the loop keeps going.
                try {
                    Thread.sleep(1000L);
                    if (!perfino) {
                        // state climbs by one each tick until it equals MBEAN_DELAY. Registration
                        // happens on that tick, then state moves past the limit, so it happens
                        // only once.
                        if (state == AgentConstants.MBEAN_DELAY) {
                            Agent.registerMBean();
                            ++state;
                        } else if (state < AgentConstants.MBEAN_DELAY) {
                            ++state;
                        }
                    }
                } catch (Throwable tolgee) {
                    // ignore
                }

            }
        }
    }

    /**
     * Copies each ResourceSample into three parallel arrays at the same index. An empty list skips
     * the native call.
     */
    private void initAllDescriptions() {
        List list = managementDataProvider.getMetrics();
        if (list.size() > 0) {
            String[] names = new String[list.size()];
            int[] ids = new int[list.size()];
            long[] samples = new long[list.size()];
            for (int count = 0; count < list.size(); ++count) {
                ResourceSample sample = (ResourceSample)list.get(count);
                names[count] = sample.name;
                ids[count] = sample.id;
                samples[count] = sample.value;
            }
            initDescriptions(names, ids, samples);
        }
    }

    public static long getAvailablePermGen() {
        return managementDataProvider.getPermGenFree();
    }
}
