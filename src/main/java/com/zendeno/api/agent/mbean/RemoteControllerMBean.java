package com.zendeno.api.agent.mbean;

/**
 * The operations of the agent controller over JMX, see {@link com.zendeno.api.agent.Controller}.
 */
public interface RemoteControllerMBean {

    /**
     * Start CPU recording, in sampling mode if <code>sampling</code> is true, else in tracing mode.
     */
    void startCPURecording(boolean sampling);

    /**
     * Stop CPU recording.
     */
    void stopCPURecording();

    /**
     * Start allocation recording.
     */
    void startAllocRecording(boolean recordStacks);

    /**
     * Stop allocation recording.
     */
    void stopAllocRecording();

    /**
     * Add a bookmark with the given description.
     */
    void addBookmark(String description);

    /**
     * Trigger a heap dump with the given options.
     */
    void triggerHeapDumpWithOptions(boolean fullGc, boolean selected, boolean primitiveInstances, boolean retainedSizes);

    /**
     * Trigger a heap dump with full GC, primitive data and retained sizes.
     */
    void triggerHeapDump();

    /**
     * Save a snapshot to the given file.
     */
    void saveSnapshot(String snapshotFile);

    /**
     * Start thread profiling.
     */
    void startThreadProfiling();

    /**
     * Stop thread profiling.
     */
    void stopThreadProfiling();

    /**
     * Start VM telemetry recording.
     */
    void startVMTelemetryRecording();

    /**
     * Stop VM telemetry recording.
     */
    void stopVMTelemetryRecording();

    /**
     * Save a snapshot to the given file when the VM shuts down.
     */
    void saveSnapshotOnExit(String snapshotFile);

    /**
     * Enable or disable a trigger group.
     */
    void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException;

    /**
     * Enable or disable triggers.
     */
    void enableTriggers(boolean enable);

    /**
     * Start method statistics recording.
     */
    void startMethodStatsRecording();

    /**
     * Stop method statistics recording.
     */
    void stopMethodStatsRecording();

    /**
     * Start monitor usage recording.
     */
    void startMonitorRecording();

    /**
     * Start monitor usage recording with the given interval and limit.
     */
    void startMonitorRecording(int intervalInMs, int limitInSeconds);

    /**
     * Stop monitor usage recording.
     */
    void stopMonitorRecording();

    /**
     * Trigger a thread dump.
     */
    void triggerThreadDump();

    /**
     * Start recording of the probe with the given ID.
     */
    void startProbeRecording(String probeId, boolean absolute);

    /**
     * Stop recording of the probe with the given ID.
     */
    void stopProbeRecording(String probeId);
}
