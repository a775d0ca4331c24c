/*
 * Exposes agent control as a management bean: each method passes its arguments straight to a
 * static method of ControllerImpl, turning path strings into File objects and heap dump flags into
 * a HeapDumpOptions where needed. Unlike Controller, no method here checks
 * isPublicControllerDisabled or is synchronized, so calls are forwarded whether or not the public
 * controller is disabled.
 */
package com.zendeno.api.agent.mbean;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.api.agent.HeapDumpOptions;

import java.io.File;

/**
 * MBean that forwards its calls to the agent controller.
 *
 */
public class RemoteController implements RemoteControllerMBean {

    /**
     * {@inheritDoc}
     */
    public void startCPURecording(boolean sampling) {
        ControllerImpl.startCPURecording(sampling);
    }

    /**
     * {@inheritDoc}
     */
    public void stopCPURecording() {
        ControllerImpl.stopCPURecording();
    }

    /**
     * {@inheritDoc}
     */
    public void startAllocRecording(boolean recordStacks) {
        ControllerImpl.startAllocRecording(recordStacks);
    }

    /**
     * {@inheritDoc}
     */
    public void stopAllocRecording() {
        ControllerImpl.stopAllocRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void addBookmark(String description) {
        ControllerImpl.addBookmark(description);
    }

    /**
     * {@inheritDoc}
     */
    public void triggerHeapDumpWithOptions(boolean fullGc, boolean selected, boolean primitiveInstances, boolean retainedSizes) {
        // Builds the options by chaining setters on a new HeapDumpOptions: fullGc maps to fullGc,
        // selected to selectRecorded, primitiveInstances to primitiveData and retainedSizes to
        // calculateRetainedSizes.
        ControllerImpl.triggerHeapDump(new HeapDumpOptions()
                .fullGc(fullGc)
                .selectRecorded(selected)
                .primitiveData(primitiveInstances)
                .calculateRetainedSizes(retainedSizes));
    }

    /**
     * {@inheritDoc}
     */
    public void triggerHeapDump() {
        // Uses fixed flags: full GC on, selecting recorded objects off, primitive data on,
        // retained sizes on. These are not read from HeapDumpOptions.DEFAULT, which
        // Controller.triggerHeapDump uses.
        triggerHeapDumpWithOptions(true, false, true, true);
    }

    /**
     * {@inheritDoc}
     */
    public void saveSnapshot(String snapshotFile) {
        // The path string becomes a File, so a relative path resolves against the JVM's working
        // directory. The false flag is the same value that Controller.saveSnapshot passes.
        ControllerImpl.saveSnapshot(new File(snapshotFile), false);
    }

    /**
     * {@inheritDoc}
     */
    public void startThreadProfiling() {
        ControllerImpl.startThreadProfiling();
    }

    /**
     * {@inheritDoc}
     */
    public void stopThreadProfiling() {
        ControllerImpl.stopThreadProfiling();
    }

    /**
     * {@inheritDoc}
     */
    public void startVMTelemetryRecording() {
        ControllerImpl.startVMTelemetryRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void stopVMTelemetryRecording() {
        ControllerImpl.stopVMTelemetryRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void saveSnapshotOnExit(String snapshotFile) {
        // The path is converted to a File in the same way as in saveSnapshot, so a relative path
        // also resolves against the working directory.
        ControllerImpl.saveSnapshotOnExit(new File(snapshotFile));
    }

    /**
     * {@inheritDoc}
     */
    public void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException {
        // Nothing is caught here, so any IllegalArgumentException from ControllerImpl reaches the
        // caller unchanged.
        ControllerImpl.enableTriggerGroup(enable, groupName);
    }

    /**
     * {@inheritDoc}
     */
    public void enableTriggers(boolean enable) {
        ControllerImpl.enableTriggers(enable);
    }

    /**
     * {@inheritDoc}
     */
    public void startMethodStatsRecording() {
        ControllerImpl.startMethodStatsRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void stopMethodStatsRecording() {
        ControllerImpl.stopMethodStatsRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void startMonitorRecording() {
        ControllerImpl.startMonitorRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void startMonitorRecording(int intervalInMs, int limitInSeconds) {
        // The interval is in milliseconds and the limit in seconds, the same units as
        // Controller.startMonitorRecording(int, int).
        ControllerImpl.startMonitorRecording(intervalInMs, limitInSeconds);
    }

    /**
     * {@inheritDoc}
     */
    public void stopMonitorRecording() {
        ControllerImpl.stopMonitorRecording();
    }

    /**
     * {@inheritDoc}
     */
    public void triggerThreadDump() {
        ControllerImpl.triggerThreadDump();
    }

    /**
     * @see com.zendeno.api.agent.Controller#startProbeRecording(String, boolean)
     */
    public void startProbeRecording(String probeId, boolean absolute) {
        ControllerImpl.startProbeRecording(probeId, absolute);
    }

    /**
     * @see com.zendeno.api.agent.Controller#stopProbeRecording(String)
     */
    public void stopProbeRecording(String probeId) {
        ControllerImpl.stopProbeRecording(probeId);
    }
}
