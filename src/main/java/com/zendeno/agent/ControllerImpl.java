/*
 * The agent side of the public Controller, the RemoteController MBean and the trigger actions.
 * Recording switches set the agent's own flags and pass the rest to the profiling engine through
 * the native methods below; heap dumps and snapshots run on their own threads, which this class
 * waits for.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.callsite.InstrumentationProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;

public class ControllerImpl {

    /**
     * Set by saveSnapshotOnExit; the shutdown hook is registered when it is set the first time.
     */
    static File shutdownSnapshotFile;

    // true when the agent's settings disable the public controller
    public static native boolean isPublicControllerDisabled();

    private static native void setCPURecording0(boolean enabled, boolean sampling);

    private static native void setAllocRecording0(boolean enabled, boolean recordStacks);

    private static native void setCallTracer0(boolean enabled, int maxDepth, boolean recordArguments, boolean recordReturnValues);

    private static native void setMethodStatsRecording0(boolean enabled);

    private static native void setMonitorRecording0(boolean enabled, int intervalInMilliseconds, int limitInSeconds);

    private static native void setThreadProfiling0(boolean enabled);

    // the trigger actions' own settings
    private static native void startRecording0(boolean cpu, boolean allocation, boolean resetData);

    public static native void startCappedCallTracer(int cap, boolean recordFiltered);

    public static native void startMonitorRecordingWithThresholds(int blockingThreshold, int waitingThreshold);

    private static native void setVMTelemetryRecording0(boolean enabled);

    private static native void addBookmark0(String description, Integer rgbOrNull, boolean show);

    private static native void triggerThreadDump0();

    static native void triggerHeapDump0(boolean fullGc, boolean selectRecorded, boolean primitiveData, boolean retainedSizes);

    static native void saveSnapshot0(byte[] path, JavaCollector collector);

    public static void startCPURecording(boolean sampling) {
        Agent.setCpuRecording(true, true);
        setCPURecording0(true, sampling);
    }

    public static void startCPURecording(boolean sampling, TrackingOptions trackingOptions) {
        InstrumentationProbe.applyOptions(trackingOptions);
        startCPURecording(sampling);
    }

    // a trigger's start: the session's recording settings, the recorded data reset first where asked
    public static void startRecording(boolean cpu, boolean allocation, boolean resetData) {
        if (cpu)
            Agent.setCpuRecording(true, true);
        if (allocation)
            Agent.setAllocRecording(true, true);
        startRecording0(cpu, allocation, resetData);
    }

    public static void stopCPURecording() {
        setCPURecording0(false, false);
        Agent.setCpuRecording(false, true);
    }

    public static void startAllocRecording(boolean recordStacks) {
        Agent.setAllocRecording(true, true);
        setAllocRecording0(true, recordStacks);
    }

    public static void startAllocRecording(boolean recordStacks, TrackingOptions trackingOptions) {
        InstrumentationProbe.applyOptions(trackingOptions);
        startAllocRecording(recordStacks);
    }

    public static void stopAllocRecording() {
        setAllocRecording0(false, false);
        Agent.setAllocRecording(false, true);
    }

    // The change is marked for the GUI, which did not ask for it.
    public static void startProbeRecording(String probeName, boolean absolute) {
        Agent.setProbeRecording(probeName, true, absolute, true);
    }

    public static void stopProbeRecording(String probeName) {
        Agent.setProbeRecording(probeName, false, false, true);
    }

    public static void startProbeTracking(String probeName, String[] controlObjectIdentifiers, ProbeObjectType objectType, ProbeValueType valueType) {
        Agent.setProbeTracking(probeName, new TrackingInfo(controlObjectIdentifiers, objectType, valueType), true, true);
    }

    // A stopped tracking keeps its data for the GUI.
    public static void stopProbeTracking(String probeName, String[] controlObjectIdentifiers, ProbeObjectType objectType, ProbeValueType valueType) {
        Agent.setProbeTracking(probeName, new TrackingInfo(controlObjectIdentifiers, objectType, valueType), false, true);
    }

    public static void startCallTracer(int maxDepth, boolean recordArguments, boolean recordReturnValues) {
        setCallTracer0(true, maxDepth, recordArguments, recordReturnValues);
    }

    public static void stopCallTracer() {
        setCallTracer0(false, 0, false, false);
    }

    public static void startMethodStatsRecording() {
        setMethodStatsRecording0(true);
    }

    public static void stopMethodStatsRecording() {
        setMethodStatsRecording0(false);
    }

    // -1 leaves the engine's defaults
    public static void startMonitorRecording() {
        setMonitorRecording0(true, -1, -1);
    }

    public static void startMonitorRecording(int intervalInMilliseconds, int limitInSeconds) {
        setMonitorRecording0(true, intervalInMilliseconds, limitInSeconds);
    }

    public static void stopMonitorRecording() {
        setMonitorRecording0(false, -1, -1);
    }

    public static void startThreadProfiling() {
        setThreadProfiling0(true);
    }

    public static void stopThreadProfiling() {
        setThreadProfiling0(false);
    }

    public static void startVMTelemetryRecording() {
        setVMTelemetryRecording0(true);
    }

    public static void stopVMTelemetryRecording() {
        setVMTelemetryRecording0(false);
    }

    public static void addBookmark(String description) {
        Agent.addBookmark(description);
    }

    public static void addBookmark(String description, Integer rgbOrNull, boolean show) {
        addBookmark0(description, rgbOrNull, show);
    }

    public static void triggerThreadDump() {
        triggerThreadDump0();
    }

    public static void triggerHeapDump(HeapDumpOptions options) {
        runAndWait(new HeapDumpThread("_zendeno_heap_dump", options));
    }

    // At shutdown the hook's own thread does the work.
    public static void saveSnapshot(File file, boolean onExit) {
        SaveSnapshotThread thread = new SaveSnapshotThread("_zendeno_save_snapshot", file);
        if (onExit) {
            thread.run();
        }
        else {
            runAndWait(thread);
        }
    }

    public static synchronized void saveSnapshotOnExit(File file) {
        if (shutdownSnapshotFile == null) {
            Runtime.getRuntime().addShutdownHook(new ShutdownSnapshotThread("_zendeno_shutdown_snapshot"));
        }
        shutdownSnapshotFile = file;
    }

    public static void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException {
        TriggerManager.enableTriggerGroup(enable, groupName);
    }

    public static void enableTriggers(boolean enable) {
        TriggerManager.enableTriggers(enable);
    }

    private static void runAndWait(Thread thread) {
        thread.start();
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private ControllerImpl() {
    }
}
