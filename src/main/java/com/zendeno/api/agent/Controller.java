package com.zendeno.api.agent;

import com.zendeno.agent.ControllerImpl;

import java.awt.Color;
import java.io.File;

/**
 * This class allows you to control profiling and telemetry recording from
 * within the profiled application. All calls are ignored if the public
 * controller has been disabled in the agent.
 */
public class Controller {

    /** Name for the persistence probe. */
    public static final String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";

    /** Name for the JDBC probe. */
    public static final String PROBE_NAME_JDBC = "builtin.JdbcProbe";

    /** Name for the JMS probe. */
    public static final String PROBE_NAME_JMS = "builtin.JmsProbe";

    /** Name for the JNDI probe. */
    public static final String PROBE_NAME_JNDI = "builtin.JndiProbe";

    /** Name for the MongoDB probe. */
    public static final String PROBE_NAME_MONGO_DB = "builtin.MongoDbProbe";

    /** Name for the Cassandra probe. */
    public static final String PROBE_NAME_CASSANDRA = "builtin.CassandraProbe";

    /** Name for the HBase probe. */
    public static final String PROBE_NAME_HBASE = "builtin.HbaseProbe";

    /** Name for the RMI probe. */
    public static final String PROBE_NAME_RMI = "builtin.RmiProbe";

    /** Name for the Webservice probe. */
    public static final String PROBE_NAME_WS = "builtin.WsProbe";

    /** Name for the Servlet probe. */
    public static final String PROBE_NAME_SERVLET = "builtin.ServletProbe";

    /** Name for the File probe. */
    public static final String PROBE_NAME_FILE = "builtin.FileProbe";

    /** Name for the Socket probe. */
    public static final String PROBE_NAME_SOCKET = "builtin.SocketProbe";

    /** Name for the Process probe. */
    public static final String PROBE_NAME_PROCESS = "builtin.ProcessProbe";

    /** Name for the ClassLoader probe. */
    public static final String PROBE_NAME_CLASS_LOADER = "builtin.ClassLoaderProbe";

    /**
     * Start CPU recording in sampling or tracing mode depending on the
     * parameter.
     * 
     * @param sampling
     *            if true, recording in sampling mode is started, else recording in
     *            tracing mode
     */
    public static synchronized void startCPURecording(boolean sampling) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startCPURecording(sampling);
        }
    }

    /**
     * Start CPU recording with the provided tracking options.
     * 
     * @param sampling if true, recording in sampling mode is started, else recording in
     *                 tracing mode
     * @param trackingOptions tracking options to be used for the recording
     */
    public static synchronized void startCPURecording(boolean sampling, TrackingOptions trackingOptions) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startCPURecording(sampling, trackingOptions);
        }
    }

    /**
     * Start recording of the probe with the given descriptor ID.
     *
     * @param probeDescriptorId
     *            the ID of a probe that is defined in the GUI config
     * @param absolute whether absolute recording should be used
     */
    public static void startProbeRecording(String probeDescriptorId, boolean absolute) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startProbeRecording(probeDescriptorId, absolute);
        }
    }

    /**
     * Stop recording of the probe with the given descriptor ID.
     *
     * @param probeDescriptorId
     *            the ID of a probe that is defined in the GUI config
     */
    public static void stopProbeRecording(String probeDescriptorId) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopProbeRecording(probeDescriptorId);
        }
    }

    /**
     * Start a probe tracking with the given descriptor ID.
     * 
     * @param probeDescriptorId
     *            the ID of a probe that is defined in the GUI config
     * @param controlObjectIdentifiers
     *            control object identifiers for which tracking should be started
     * @param controlObjectType
     *            the type of control object identifiers
     * @param valueType
     *            the type of values to track for the probes
     */
    static public void startProbeTracking(String probeDescriptorId, String[] controlObjectIdentifiers,
            ProbeObjectType controlObjectType, ProbeValueType valueType) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startProbeTracking(probeDescriptorId, controlObjectIdentifiers, controlObjectType, valueType);
        }
    }

    /**
     * Stop a probe tracking with the given descriptor ID.
     * 
     * @param probeDescriptorId
     *            the ID of a probe that is defined in the GUI config
     * @param controlObjectIdentifiers
     *            control object identifiers for which tracking should be stopped
     * @param controlObjectType
     *            the type of control object identifiers
     * @param valueType
     *            the type of values to track for the probes
     */
    static public void stopProbeTracking(String probeDescriptorId, String[] controlObjectIdentifiers,
            ProbeObjectType controlObjectType, ProbeValueType valueType) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopProbeTracking(probeDescriptorId, controlObjectIdentifiers, controlObjectType, valueType);
        }
    }

    /**
     * Stop CPU recording.
     * 
     */
    public static synchronized void stopCPURecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopCPURecording();
        }
    }

    /**
     * Start call tracer.
     *
     * @param maxDepth
     *            the maximum depth of nested calls to be recorded
     * @param recordArguments
     *            specifies whether details on method arguments should be recorded
     * @param recordReturnValues
     *            specifies whether details on the return value should be recorded
     */
    public static synchronized void startCallTracer(int maxDepth, boolean recordArguments, boolean recordReturnValues) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startCallTracer(maxDepth, recordArguments, recordReturnValues);
        }
    }

    /**
     * Stop call tracer.
     *
     */
    public static synchronized void stopCallTracer() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopCallTracer();
        }
    }

    /**
     * Start method statistics recording.
     *
     */
    public static void startMethodStatsRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startMethodStatsRecording();
        }
    }

    /**
     * Stop method statistics recording.
     *
     */
    public static void stopMethodStatsRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopMethodStatsRecording();
        }
    }

    /**
     * Start monitor usage recording.
     *
     */
    public static void startMonitorRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startMonitorRecording();
        }
    }

    /**
     * Start monitor usage recording with the given interval and limit.
     *
     * @param intervalInMilliseconds
     *            the interval for adding monitor events
     * @param limitInSeconds
     *            the limit for the recording time
     */
    public static void startMonitorRecording(int intervalInMilliseconds, int limitInSeconds) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startMonitorRecording(intervalInMilliseconds, limitInSeconds);
        }
    }

    /**
     * Stop monitor usage recording.
     *
     */
    public static void stopMonitorRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopMonitorRecording();
        }
    }

    /**
     * Start allocation recording.
     *
     * @param recordStacks whether stack traces for allocated objects should be recorded
     */
    public static synchronized void startAllocRecording(boolean recordStacks) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startAllocRecording(recordStacks);
        }
    }

    /**
     * Start allocation recording with the provided tracking options.
     *
     * @param recordStacks whether stack traces for allocated objects should be recorded
     * @param trackingOptions tracking options describing, which classes are allocation-tracked
     */
    public static synchronized void startAllocRecording(boolean recordStacks, TrackingOptions trackingOptions) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startAllocRecording(recordStacks, trackingOptions);
        }
    }

    /**
     * Stop allocation recording.
     *
     */
    public static synchronized void stopAllocRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopAllocRecording();
        }
    }

    /**
     * Add a bookmark with the given <code>description</code>.
     *
     * @param description
     *            the description of the bookmark
     */
    public static synchronized void addBookmark(String description) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.addBookmark(description);
        }
    }
    
    /**
     * Add a bookmark with the given <code>description</code>.
     *
     * @param description
     *            the description of the bookmark
     * @param color the color of the bookmark, may be null
     * @param show
     *            whether the bookmark should be shown
     */
    public static synchronized void addBookmark(String description, Color color, boolean show) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.addBookmark(description, color == null ? null : Integer.valueOf(color.getRGB()), show);
        }
    }

    /**
     * Trigger a thread dump.
     *
     */
    public static synchronized void triggerThreadDump() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerThreadDump();
        }
    }

    /**
     * Trigger a heap dump with default options.
     * <p/>
     * This is equivalent to calling
     * {@link Controller#triggerHeapDump(HeapDumpOptions)} with the argument
     * {@link HeapDumpOptions#DEFAULT}.
     *
     * @see Controller#triggerHeapDump(HeapDumpOptions)
     */
    public static synchronized void triggerHeapDump() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            triggerHeapDump(HeapDumpOptions.DEFAULT);
        }
    }

    /**
     * Trigger a heap dump with the specified options.
     *
     * @param options the options for the heap dump
     * @see HeapDumpOptions
     */
    public static synchronized void triggerHeapDump(HeapDumpOptions options) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerHeapDump(options);
        }
    }

    /**
     * Save the current profiling and telemetry data in a new snapshot file as specified.
     *
     * @param snapshotFile
     *            the snapshot file to which the data should be saved
     */
    public static synchronized void saveSnapshot(File snapshotFile) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.saveSnapshot(snapshotFile, false);
        }
    }

    /**
     * Start thread profiling.
     *
     */
    public static void startThreadProfiling() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startThreadProfiling();
        }
    }

    /**
     * Stop thread profiling.
     *
     */
    public static void stopThreadProfiling() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopThreadProfiling();
        }
    }

    /**
     * Start telemetry recording.
     */
    public static void startVMTelemetryRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startVMTelemetryRecording();
        }
    }

    /**
     * Stop telemetry recording.
     */
    public static void stopVMTelemetryRecording() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopVMTelemetryRecording();
        }
    }

    /**
     * Set a snapshot file to which a snapshot is saved automatically at VM
     * shutdown.
     *
     * @param snapshotFile
     *            the snapshot file to which the data should be saved
     */
    public static void saveSnapshotOnExit(File snapshotFile) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.saveSnapshotOnExit(snapshotFile);
        }
    }

    /**
     * Enable or disable a trigger group.
     *
     * @param enable
     *            the enable flag
     * @param groupName
     *            the trigger group
     */
    public static void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.enableTriggerGroup(enable, groupName);
        }
    }

    /**
     * Enable or disable triggers.
     *
     * @param enable
     *            the enable flag
     */
    public static void enableTriggers(boolean enable) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.enableTriggers(enable);
        }
    }

    /**
     * This class is not instantiable, it is a utility class.
     */
    private Controller() {
    }

}
