/*
 * Static control surface for a profiling agent running inside the JVM. The static initializer
 * prepares locks and probes, picks a random nonzero instance id, publishes perf-counter properties
 * and may start a config thread. Later, vmInit turns recording on, registers the controller MBean,
 * warms up the instrumentation callbacks and starts the sampler thread. Most real work is
 * delegated to native methods and to ProbeHandler, InstrumentationCallee and TriggerManager.
 * Shared static state includes the CPU-recording flag, a pending list of tracking ids, the last
 * script directory and a lazily created connection buffer. Probe toggles are routed by probe name
 * or index to interceptor contexts.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.builtin.ClassLoadProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.tracking.ProbeTrackingRegistry;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.NativePaths;
import com.zendeno.agent.util.logging.LogHolder;
import com.zendeno.agent.util.logging.Log;
import com.zendeno.api.agent.mbean.RemoteController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jdk.internal.agent.ConnectorAddressLink;
import sun.management.counter.Units;
import sun.management.counter.Variability;
import jdk.internal.perf.Perf;

/**
 * Non-instantiable holder: every member is static and the private constructor prevents instances.
 */
public class Agent
{
    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";
    /**
     * Name of the system property that registerConnectionAgentProperty reads to find a class
     * holding a static connectedBuffer field to reuse.
     */
    public static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";
    /**
     * Zero means not yet initialized; initVmIdentifier replaces it with a random nonzero value.
     */
    public static long instanceId;

    /**
     * Holds only the CPU side of recording, while the allocation flag lives in
     * InstrumentationCallee; the two setters combine them to decide whether the call tree keeps
     * recording.
     */
    private static boolean cpuRecording = false;
    /**
     * The one controller instance that registerMBean registers under a fixed ObjectName.
     */
    private static RemoteController controller = new RemoteController();

    /**
     * System property read by the static initializer; when it is true, initStatic never runs.
     */
    public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

    public static native void setFilters(String[] includes, boolean useHierarchy, String[] excludes);

    static native void runOfflineComm0(Object obj, int size);

    public static native void registerComponentType(Class theClass, String type, int instanceIdentifierMode);

    public static native void registerDisplayName(Class theClass, String type, String name, int kindOfDisplayName);

    static native void addBookmark(String bookmarkName);

    public static native void setThreadName(Thread thread, String thisName);

    private static native boolean hasConfig();

    public static native void retransform(Class theClass);

    private static native void updateVmStartTime0();

    public static native void runnableSleep(int value);

    public static native void setStoreThreadManagers(boolean storeThreadManagers);

    public static native long getCounter();

    private static native void setOverrideThreadStatus0(int threadStatus);

    private static native void resetOverrideThreadStatus0();

    public static native int getConfig(Object[] result);

    private static native boolean isOffline();

    private static native int getPort();

    private static native byte[] getScriptDirName();

    public static native boolean isJvmti11();

    public static native void registerThreadStart(Object thread);

    public static native long getTag(Object obj);

    public static native boolean hasHeapDump();
    
    public static native void setClassProbeRecording(boolean instance);

    public static native ZendeNoThreadManager[] getJavaThreadManagers0();
    
    public static native void enterExceptionalMethod();

    private static void checkDangerousVMParameters()
    {
        // Only prints warnings; ArgsProvider decides which arguments count, and an empty list
        // prints nothing.
        List<String> vmParameters = ArgsProvider.getInstance().getJvmArgs();
        if (vmParameters.size() > 0) {
            System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + vmParameters);
            System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
        }
    }

    public static long getInstanceId() {
        return instanceId;
    }

    public static void setOverrideThreadStatus(int threadStatus) {
        setOverrideThreadStatus0(threadStatus);
    }

    public static void resetOverrideThreadStatus() {
        resetOverrideThreadStatus0();
    }

    public static void updateVmStartTime() {
        // ProbeHandler.startTime is set to -1 right after the native update, so the start time
        // cached there is cleared together with the VM start time.
        updateVmStartTime0();
        ProbeHandler.startTime = -1;
    }

    static void updateConfig()
    {
        // TriggerManager.updateConfig runs first and its result feeds the probe update, so
        // triggers are refreshed before probes.
        ProbeHandler.updateProbeConfig(TriggerManager.updateConfig(), false);
    }

    static void registerMBean() {
        try {
            // When the standard JMX remote port property is set, no private server or connector is
            // created and the controller goes onto the platform MBeanServer.
            boolean hasRemoteSetting = System.getProperty("com.sun.management.jmxremote.port") != null;
            boolean doJMXServer = AgentConstants.JMX_SERVER_PORT > 0 && !hasRemoteSetting;
            MBeanServer server;
            if (doJMXServer) {
                // A separate named MBeanServer holds the controller when the agent exports its own
                // connector.
                server = MBeanServerFactory.createMBeanServer("zendeno");
            }
            else {
                server = ManagementFactory.getPlatformMBeanServer();
            }
            ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
            server.registerMBean(controller, name);
            if (doJMXServer) {
                Map env = new HashMap();
                // Authentication is configured only when a readable password file is given;
                // otherwise the connector is not started after the warnings.
                if (AgentConstants.JMX_PASSWORD_FILE.length() > 0) {
                    File passwordFile = new File(AgentConstants.JMX_PASSWORD_FILE);
                    if (!passwordFile.isFile() || !passwordFile.canRead()) {
                        System.err.println("ZendeNo> WARNING: JMX password file " + passwordFile.getPath() + " cannot be found.");
                    }
                    else {
                        env.put("jmx.remote.x.password.file", AgentConstants.JMX_PASSWORD_FILE);
                    }
                }
                else {
                    System.err.println("ZendeNo> WARNING: No authentication for JMX server specified.");
                    System.err.println("ZendeNo> Pass -Dzendeno.jmxPasswordFile=[file] to set up authentication");
                }
                if (env.isEmpty()) {
                    System.err.println("ZendeNo> JMX server not started: it needs authentication");
                    return;
                }
                JMXConnectorServer conn;
                try {
                    conn = startMBeanServer(server, env);
                }
                catch (Throwable ex) {
                    // no RMI registry yet: create one and retry
                    try {
                        // The registry uses the same port as the service URL, so the retry can
                        // bind there; if it still fails, the error is rethrown and then swallowed
                        // by the outer catch.
                        LocateRegistry.createRegistry(AgentConstants.JMX_SERVER_PORT);
                        conn = startMBeanServer(server, env);
                    }
                    catch (Throwable ex2) {
                        System.err.println("ZendeNo> JMX server could not be started, reason: " + ex2.getMessage());
                        throw ex2;
                    }
                }
                System.err.println("ZendeNo> JMX server started, use jpcontroller to connect");
                // Export failures are ignored inside publishConnectorAddress, so the server stays
                // up even when the address cannot be advertised.
                publishConnectorAddress(conn);
            }
        }
        catch (Throwable ex3) {
            // Every setup failure, including the rethrown connector error, ends here and stays
            // silent unless zendeno.showMBeanErrors is true.
            if (Boolean.getBoolean("zendeno.showMBeanErrors")) {
                ex3.printStackTrace();
            }
        }
    }

    // collects tracking ids until -1 is passed, which hands the collected ids over
    static void setTracking(final int trackingId) {
        // The list is created on the first call of a batch, so a lone -1 hands over an empty list.
        // Example: calls with 5, 7 and then -1 pass [5, 7] to the registry and leave trackingIds
        // null for the next batch.
        if (Agent.trackingIds == null) {
            Agent.trackingIds = new ArrayList();
        }
        if (trackingId == -1) {
            ProbeTrackingRegistry.setTrackingIds(Agent.trackingIds);
            Agent.trackingIds = null;
        }
        else {
            Agent.trackingIds.add(Integer.valueOf(trackingId));
        }
    }

    private static JMXConnectorServer startMBeanServer(final MBeanServer server, final Map env) throws IOException {
		// The URL points at an RMI registry on localhost at the configured port; start throws
		// IOException when no registry listens there, which triggers the retry in registerMBean.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + AgentConstants.JMX_SERVER_PORT + "/jmxrmi");
        final JMXConnectorServer conn = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
        conn.start();
        return conn;
    }

    private static void publishConnectorAddress(final JMXConnectorServer conn) {
        try {
            // Uses an internal JDK class to advertise the address; any exception is discarded.
            ConnectorAddressLink.export(conn.getAddress().toString());
        }
        catch (Exception ex) {}
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }

    public static void startOfflineListener(final int size) {
        // size is passed unchanged to OfflineCommThread.
        new OfflineCommThread(COMM_THREAD_NAME, size).start();
    }

    /**
     * The call tree stays on while either CPU or allocation recording holds it. Enabling
     * allocation forces the call tree on only when suspendCallTree is true. Disabling it turns the
     * call tree off only if CPU recording is also off. Example: with CPU on, switching allocation
     * off keeps the call tree running and returns true.
     */
    static boolean setAllocRecording(final boolean allocRecording, final boolean suspendCallTree) {
        InstrumentationCallee.setAllocRecording(allocRecording);
        if (allocRecording) {
            if (suspendCallTree) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
        }
        else if (!Agent.cpuRecording) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    static boolean setCpuRecording(final boolean cpuRecording, final boolean suspendCallTree) {
        // The old value is read before the update, so the descriptor transfer is reset only on an
        // off-to-on switch with suspendCallTree set; enabling it while it is already on leaves
        // descriptors alone. Disabling mirrors setAllocRecording with the roles swapped.
        final boolean oldCpuRecording = Agent.cpuRecording;
        Agent.cpuRecording = cpuRecording;
        if (cpuRecording) {
            if (suspendCallTree) {
                if (!oldCpuRecording) {
                    ProbeHandler.resetDescriptorTransfer();
                }
                InstrumentationCallee.setCallTreeRecording(true);
            }
        }
        else if (!InstrumentationCallee.isAllocRecording()) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }
    
    public static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }
    
    public static boolean isCpuRecording() {
        return cpuRecording;
    }
    
    public static String triggerHprofDump(String fileName, final boolean useFile, final boolean live, final boolean skipConfirmation) {
        // When useFile is false, the dump always goes to a temp file; when it is true, the path is
        // tested first, and any failure there also falls back to a temp file.
        if (!useFile) {
            fileName = null;
        }
        else {
            // check that the file can be written, otherwise fall back to a temp file
            try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
                // setLength forces a real write, so a path that cannot be written fails here
                // instead of during the dump.
                file.setLength(1L);
                file.close();
                new File(fileName).delete();
            }
            catch (Throwable t) {
                fileName = null;
            }
        }
        return triggerHprofDump(LogHolder.LOG, fileName, live, skipConfirmation);
    }

    public static String triggerHprofDump(final Log log, final String fileName, final boolean live, final boolean gzip) {
        try {
            // A null fileName becomes a new temp file with the jdm prefix and a suffix chosen by
            // gzip, created in the native temp directory; otherwise the path is made absolute. An
            // IOException while creating the temp file is printed and the method returns null.
            return HprofHeapdumpAction.triggerHprofDump(log, (fileName == null) ? File.createTempFile("jdm", HprofHeapdumpAction.getTempSuffix(gzip), NativePaths.getTempDir()).getAbsolutePath() : new File(fileName).getAbsolutePath(), live, false, gzip);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    static ProbeInterceptorContext getProbeContext(final String probeName) {
        return ProbeHandler.getJavaCollector().getProbeContext(probeName);
    }

    public static File getScriptDir() {
        // Returns null when the native side reports no directory. The directory is compared with
        // lastScriptDir, so delete-on-exit registration happens once per distinct directory and
        // not on every call.
        final byte[] result = getScriptDirName();
        if (result != null && result.length > 0) {
            // first byte is a flag, the rest is the encoded path
            final boolean removeOnExit = result[0] == 1;
            // decodePathRange gets offset 1 and length-1 to skip the flag byte; a 6-byte array,
            // for example, decodes bytes 1 to 5.
            final File file = new File(NativePaths.decodePathRange(result, 1, result.length - 1));
            if (!file.equals(Agent.lastScriptDir)) {
                if (removeOnExit) {
                    ConfigUtil.deleteOnExit(file);
                    // Only the entries present now are registered; listFiles returns null when the
                    // path is not a readable directory, and the loop is then skipped.
                    final File[] files = file.listFiles();
                    if (files != null) {
                        for (int length = files.length, i = 0; i < length; ++i) {
                            final File f = files[i];
                            ConfigUtil.deleteOnExit(f);
                        }
                    }
                }
                Agent.lastScriptDir = file;
            }
            return file;
        }
        return null;
    }

    private static void initStatic() {
        // All steps share one try block, so a failure in an early step skips the later ones. The
        // error is printed and class initialization still completes.
        try {
            LockManager.prepare();
            ProbeRegistry.initialize();
            initVmIdentifier();
            // The trigger initializer thread starts only when the native side reports a
            // configuration.
            if (hasConfig()) {
                new ProbeConfigThread("_zendeno_trigger_initializer").start();
            }
            registerAgentProperty(false);
            checkDangerousVMParameters();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void initVmIdentifier() {
        final SecureRandom secureRandom = new SecureRandom();
        // Loops because nextLong may return 0, the uninitialized marker; an id that is already
        // nonzero is kept, so later calls change nothing.
        while (Agent.instanceId == 0L) {
            Agent.instanceId = secureRandom.nextLong();
        }
    }

    static void initAttach() {
        vmInit();
        System.err.println("ZendeNo> Attach mode initialized");
    }

    public static void initFromController() {
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time. With a nonzero
     * MBEAN_DELAY this call does not register the MBean.
     */
    public static synchronized void vmInit() {
        InterceptionCallee.setInterceptionRecording(true);
        ProbeCallee.setProbeRecording(true);
        if (AgentConstants.MBEAN_DELAY == 0) {
            registerMBean();
        }
        // The warm-up finishes before the sampler thread is started.
        initTiming();
        startSampler(false);
    }

    public static void startSampler(final boolean syncDelay) {
        new Sampler(SAMPLER_THREAD_NAME, syncDelay).start();
    }

    /**
     * Either a ByteBuffer read from a class named by the connectedBufferClass property or a perf
     * string buffer; it is obtained once and then rewritten in place.
     */
    private static Object connectedBuffer;

    public static void registerConnectionAgentProperty(final boolean connected) {
        final boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            boolean bufferCreated = false;
            // The first call obtains the buffer. A perf string created here already holds the
            // value, so bufferCreated skips the rewrite below.
            if (Agent.connectedBuffer == null) {
                final String className = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
                if (className != null) {
                    Agent.connectedBuffer = Class.forName(className).getField("connectedBuffer").get(null);
                }
                else {
                    final Perf perf = Perf.getPerf();
                    Agent.connectedBuffer = perf.createString("zendeno.guiConnected", Variability.VARIABLE.intValue(), Units.STRING.intValue(), String.valueOf(connected), 10);
                    bufferCreated = true;
                }
            }
            if (!bufferCreated) {
                final ByteBuffer bb = (ByteBuffer)Agent.connectedBuffer;
                // Writing starts at position 0 and ends with a zero byte, so a shorter value
                // replacing a longer one ends cleanly: true plus the terminator fills 5 bytes
                // where false stood.
                bb.position(0);
                bb.put(String.valueOf(connected).getBytes());
                bb.put((byte)0);
            }
            if (debug) {
                System.err.println("Connection property published");
            }
        }
        catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }
    
    public static Object getConnectedBuffer() {
        return Agent.connectedBuffer;
    }

    public static void registerAgentProperty(boolean connectedOnly) {
        // The loaded marker sits in its own try, so failing to create it again on a later call
        // does not skip the rest. When connectedOnly is false, protocol, port and offline values
        // are published; when it is true, only the connection buffer is set to true.
        final boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            final Perf perf = Perf.getPerf();
            try {
                perf.createString("zendeno.loaded", Variability.CONSTANT.intValue(), Units.STRING.intValue(), "true");
            }
            catch (Throwable t3) {}
            if (!connectedOnly) {
            	perf.createString("zendeno.protocol", Variability.CONSTANT.intValue(), Units.STRING.intValue(), String.valueOf(41));
            	perf.createString("zendeno.port", Variability.CONSTANT.intValue(), Units.STRING.intValue(), String.valueOf(getPort()));
            	perf.createString("zendeno.offline", Variability.CONSTANT.intValue(), Units.STRING.intValue(), String.valueOf(isOffline()));
            }
            else {
                registerConnectionAgentProperty(true);
            }
            if (debug) {
                System.err.println("Agent properties published");
            }
        }
        catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    // warms up the instrumentation callbacks
    private static void initTiming() {
        // Each pass calls enter and then the matching exit, so the ten passes leave the callbacks
        // balanced.
        for (int i = 0; i < 10; ++i) {
            InstrumentationCallee.__ejt_filter_enterMethod((short)1, (short)0, (short)0);
            InstrumentationCallee.__ejt_filter_exitMethod((short)0, (short)0);
        }
    }

    /**
     * Built on the first call to checkAnnotatedComponent and not changed afterwards.
     */
    private static Map annotationClassNamesToType;

    /**
     * Returns the mapped code of the first annotation, in getAnnotations order, whose type name is
     * in the map. It returns 0 when none matches or reflection throws. Example: a class annotated
     * only with javax.ejb.Stateless yields 7.
     */
    public static int checkAnnotatedComponent(final Class theClass) {
        if (Agent.annotationClassNamesToType == null) {
            final Map map = new HashMap();
            map.put("javax.ejb.Stateful", 6);
            map.put("javax.ejb.Stateless", 7);
            map.put("javax.ejb.Singleton", 14);
            map.put("javax.ejb.MessageDriven", 8);
            map.put("javax.persistence.Entity", 9);
            Agent.annotationClassNamesToType = map;
        }
        try {
            for (int i = 0; i < theClass.getAnnotations().length; ++i) {
                final Annotation a = theClass.getAnnotations()[i];
                final Integer type = (Integer)Agent.annotationClassNamesToType.get(a.annotationType().getName());
                if (type != null && type > 0) {
                    return type;
                }
            }
            return 0;
        }
        catch (Throwable t) {
            return 0;
        }
    }

    /**
     * trackingIds is non-null only between the first setTracking call of a batch and its -1
     * terminator. lastScriptDir remembers the directory last seen by getScriptDir.
     */
    private static List trackingIds;
	private static File lastScriptDir;

    private static ProbeInterceptorContext getContextOrDisplayError(final String probeName) {
        // For an unknown name, the names of all enabled probes are printed and null is returned,
        // which every caller here treats as a no-op.
        final ProbeInterceptorContext probeContext = getProbeContext(probeName);
        if (probeContext == null) {
            System.err.println("ZendeNo> Probe " + probeName + " not found.");
            System.err.println("ZendeNo> Available probes are: ");
            for (final ProbeInterceptorContext context : ProbeHandler.getJavaCollector().allContexts) {
                if (!context.isDisabled()) {
                    System.err.println("ZendeNo>   " + context.getName());
                }
            }
        }
        return probeContext;
    }

    public static void setProbeTracking(final String probeName, final TrackingInfo info, boolean allStacks, boolean allArgs) {
        final ProbeInterceptorContext context = getContextOrDisplayError(probeName);
        if (context != null) {
            context.getCollector().setTracking(info, allStacks, allArgs);
        }
    }

    public static void setProbeRecording(final String probeName, boolean recording, boolean eventRecording, boolean markDirty) {
        // The named variant applies to the thread managers the native side reports at this moment.
        setProbeRecording(recording, eventRecording, markDirty, getContextOrDisplayError(probeName), getJavaThreadManagers0());
    }
    
    static void setProbeRecording(final int probeIndex, boolean recording, boolean eventRecording, final ZendeNoThreadManager[] localThreadManagers) {
        // Maps the index to a probe class name; no dirty mark is set on this path.
        setProbeRecording(recording, eventRecording, false, getContextOrDisplayError(ConfigUtil.probeClassName(probeIndex)), localThreadManagers);
    }
    
    private static void setProbeRecording(boolean recording, boolean eventRecording, boolean markDirty, final ProbeInterceptorContext context, final ZendeNoThreadManager[] localThreadManagers) {
        if (context != null) {
            // Payload clearing and the descriptor reset happen only on an off-to-on switch, so
            // re-enabling a probe that is already recording leaves collected data untouched.
            // Payload is cleared, with the context's limit, only for probes whose metadata marks
            // them as payload probes.
            if (!context.isRecording() && recording) {
                if (context.getMetaData() != null && context.getMetaData().isPayload()) {
                    ProbeHandler.clearPayload(context.getLimit());
                }
                ProbeHandler.resetDescriptorTransfer();
            }
            context.getCollector().setProbeRecording(recording, eventRecording, markDirty, localThreadManagers);
        }
    }
    
    static void registerClassLoad(final Class loadedClass, final ClassLoader loader) {
        // Hands the event to the class-load probe singleton.
        ClassLoadProbe.getInstance().recordClassLoad(loadedClass, loader);
    }

    private Agent() {
    }

    static {
        // Runs when the class loads, and only if its name contains zendeno and zendeno.noload
        // is not true; otherwise none of initStatic's setup happens.
        if (Agent.class.getName().contains("zendeno") && !Boolean.getBoolean("zendeno.noload")) {
            initStatic();
        }
    }
}
