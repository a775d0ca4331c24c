/*
 * Records external process activity. An interception on process start opens an event for each
 * launched process, holding its arguments, directory and environment. A wait call closes that
 * event with the exit code, or on Windows only, a one-second polling thread does. The stream
 * getters unwrap the returned stream down to its raw file or process stream and register it
 * against the process, so that later reads and writes are charged to that process. Each stream
 * operation spans two callbacks that share per-thread state: a begin call stores a timed payload,
 * and a finish call turns it into a Read or Write event, or an exception callback discards it.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.agent.probe.support.TypeDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

/**
 * Process probe, records process starts, exits and stream operations.
 */
@Hooks({
        // Hook names match the labels set on interception definitions, such as readIo for the
        // single-byte read and readBytesIo for the array reads; the INT types line up with those
        // reads' int return values.
        @Hook(name = "writeIo", priority = 65536, type = TypeDescriptor.VOID),
        @Hook(name = "writeBytesIo", priority = 65536, after = TypeDescriptor.INT, type = TypeDescriptor.VOID),
        @Hook(name = "readIo", priority = 65536, type = TypeDescriptor.INT),
        @Hook(name = "readBytesIo", priority = 65536, type = TypeDescriptor.INT)
})
public class ProcessProbe extends AbstractInterceptorProbe {

    // Index 0 is passed by the read callbacks and lines up with Read, the first custom type name
    // in getMetaData; the read telemetries also select {0}.
    private static final int READ_EVENT = 0;
    // Index 1 is passed by the write callbacks and lines up with Write, the second custom type
    // name; the write telemetries select {1}.
    private static final int WRITE_EVENT = 1;

    // Internal class names in slash form; both ProcessImpl and UNIXProcess are listed so that
    // whichever class the running JVM has is intercepted.
    static final String PROCESS_IMPL_CLASS = "java/lang/ProcessImpl";
    static final String UNIX_PROCESS_CLASS = "java/lang/UNIXProcess";
    // Its read methods are intercepted directly, and unwrapInputStream accepts an instance of it
    // by its dotted name.
    static final String PROCESS_INPUT_STREAM_CLASS = "java/lang/ProcessInputStream";

    private static final String START_METHOD = "start";
    private static final String WAIT_FOR_METHOD = "waitFor";
    static final String GET_INPUT_STREAM_METHOD = "getInputStream";
    static final String GET_ERROR_STREAM_METHOD = "getErrorStream";
    static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream";

    /**
     * Used by the exit checker singleton and during interception to synchronize their work.
     */
    final Object lock;

    /**
     * Background thread that polls the tracked live processes for their exit code.
     */
    private ProcessExitChecker exitChecker;

    // Holds one ProcessThreadState per thread, created by ProcessStateLocal on first access, so a
    // pending payload is never shared between threads.
    private ThreadLocal threadState;

    /**
     * Creates a new process probe.
     */
    public ProcessProbe() {
        // The same object is the monitor ProcessExitChecker holds while it iterates liveProcesses.
        lock = new ProbeLock(this);
        threadState = new ProcessStateLocal(this);
    }

    /**
     * Returns the thread state.
     * @return the thread state
     */
    public ProcessThreadState getThreadState() {
        // Never null, because ProcessStateLocal.initialValue supplies a fresh state on a thread's
        // first call.
        return (ProcessThreadState) threadState.get();
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Input and error streams share the processGetIn label, so both are registered the same
        // way. The start definitions pass parameters 0 to 2 at exit: the command array, the
        // environment map and the directory. These arrive as the last three arguments of
        // exitStart. The wait definitions cover the exit paths that different JVMs use.
        return new InterceptionMethod[] {
            // getInputStream, getErrorStream, getOutputStream
            new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 70656).
            		setLabel("processGetIn"),
            new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 70656).
            		setLabel("processGetIn"),
            new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 70656).
            		setLabel("processGetOut"),
            new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 70656).
            		setLabel("processGetIn"),
            new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 70656).
            	 	setLabel("processGetIn"),
            new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 70656).
            		setLabel("processGetOut"),

            // wait in different JVMs
            new InterceptionDefinition(UNIX_PROCESS_CLASS, "waitForProcessExit", "(I)I", 70656).
            		setLabel("wait"),
            new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "()I", 70656).
            		setLabel("wait"),
            new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "()I", 70656).
            		setLabel("wait"),

            // process creation
            new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;",
                    70656).setLabel("start").
                    setExitParameterIndices(0, 1, 2),
            new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;",
                    70656).setLabel("start").
                    setExitParameterIndices(0, 1, 2),

            // reads
            new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "()I", 65536).setLabel("readIo"),
            new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([B)I", 65536).setLabel("readBytesIo"),
            new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([BII)I", 65536).setLabel("readBytesIo")
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Each launched process becomes a control object that opens as "Process created" and
        // closes as "Process ended".
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Processes").events(true).payload(true).telemetry(true).controlObjectView(true);
        metaData.openTypeName("Process created").closeTypeName("Process ended");
        metaData.customTypeNames(new String[] {"Read", "Write"});
        metaData.customColors(new int[] {COLOR_GREEN, COLOR_BLUE});
        metaData.eventType(EventKind.PRIMARY);

        // additional detail data
        metaData.addAdditionalControlObjectData("Parameters", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Directory", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Environment", DataType.STRING, true);
        // Order matters: Parameters 0, Directory 1, Environment 2 and Exit Code 3 match the array
        // built in exitStart and the index 3 written by emitExitEvent.
        metaData.addAdditionalControlObjectData("Exit Code", DataType.STRING, true);

        // desc0 = {1} selects the Write type and desc1 = {0} the Read type, so each telemetry
        // below counts only its own direction.
        int[] desc0 = new int[] {1};
        int[] desc1 = new int[] {0};

        metaData.startTelemetryGroup("Live Processes");
        // Shows how many process control objects are currently open.
        metaData.addOpenControlObjectTelemetry("Recorded Live Processes", "lp");

        metaData.startTelemetryGroup("Process Stream Operations");
        metaData.addCountTelemetry("Write Operations", desc0, "wo", false);
        metaData.addCountTelemetry("Read Operations", desc1, "ro", false);

        metaData.startTelemetryGroup("Process Stream Throughput");
        metaData.addThroughputTelemetry("Write Throughput", desc0, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", desc1, "rt", false);

        metaData.addSumGroup("read", desc1);
        metaData.addSumGroup("write", desc0);

        return metaData;
    }

    @SuppressWarnings("unchecked")
    public void exitStart(Process process, Class ignored0, Object ignored1, String[] cmd, Map env, String dir) {
        if (contextImpl.isRecording() && cmd != null && cmd.length > 0) {
            String originator = cmd[0];
            String command = joinCommandLine(cmd).trim();
            String envStr = formatEnvironment(env);
            // The four values fill Parameters, Directory, Environment and Exit Code in order;
            // "N/A" stays in the Exit Code slot until emitExitEvent writes the code.
            contextImpl.addEvent(contextImpl.openCodedEvent(originator, process, -1,
                    new Object[] {command, dir, envStr, "N/A"}));
            // Tracking happens after the open event has been added, so the checker's later close
            // event finds the control object created here.
            trackProcess(process, contextImpl);
        }
    }

    // Besides recording the exit, this drops the process from polling so that the exit checker
    // does not record it a second time.
    public void exitWait(int exitValue, Class ignored, Object process) {
        if (contextImpl.isRecording()) {
            emitExitEvent(process, exitValue, contextImpl, false);
            forgetProcess(process);
        }
    }

    // unwrapInputStream returns null for unrecognized or unreadable wrappers, and that null is
    // passed on to findStructure as is.
    public void exitProcessGetIn(InputStream in, Class ignored, Object process) {
        if (contextImpl.isRecording()) {
            InputStream delegateIn = unwrapInputStream(in);
            contextImpl.findStructure(delegateIn, process);
        }
    }

    // As with input streams, a failed or unrecognized unwrap passes null to findStructure.
    public void exitProcessGetOut(OutputStream out, Class ignored, Object process) {
        if (contextImpl.isRecording()) {
            FileOutputStream delegateOut = unwrapFileOutputStream(out);
            contextImpl.findStructure(delegateOut, process);
        }
    }

    // Completes the operation that beginEvent opened on this thread. The payload is cleared before
    // any check, so it can never carry over into the next operation. A value of 0 drops the
    // operation without an event. Timing is added whenever the value is positive, but the event
    // itself is added only while the process's control object is still open. I/O after the exit
    // event therefore adds no event.
    private void finishStreamOperation(Object process, int descIndex, int value) {
        if (contextImpl.isRecording()) {
            ProcessThreadState state = getThreadState();
            BasePayloadInfo payloadInfo = state.payload;
            if (payloadInfo != null) {
                state.payload = null;
                if (value > 0) {
                    contextImpl.addPayloadInfo(payloadInfo.calculateTime(contextImpl));
                    PrimaryProbeEvent event = (PrimaryProbeEvent) contextImpl.createCustomEvent(payloadInfo, descIndex, process);
                    if (event.getControlObject() != null && !event.getControlObject().isClosed()) {
                        event.setAmount(value);
                        contextImpl.addEvent(event);
                    }
                }
            }
        }
    }

    // If the context has no open event descriptor for this process and index, no payload is
    // stored, and the matching finish call then does nothing.
    private void beginEvent(Object process, int descIndex) {
        if (contextImpl.isRecording()) {
            Object eventDescriptor = contextImpl.getOpenEventDescriptor(process, descIndex, false);
            if (eventDescriptor != null) {
                ProcessThreadState state = getThreadState();
                state.payload = new ProcessPayloadInfo(eventDescriptor);
                // Captures the start timing and id now, before the intercepted I/O runs.
                ProbeHandler.fillTimingAndId(contextImpl, state.payload);
            }
        }
    }

    // Drops the pending payload after the intercepted call threw, so a failed operation produces
    // no event.
    private void resetPayload() {
        if (contextImpl.isRecording()) {
            ProcessThreadState threadState = getThreadState();
            threadState.payload = null;
        }
    }

    // Begins an index-1 operation, which exitWriteIo completes with an amount of 1 or
    // exitWriteBytesIo completes with a byte count.
    public void enterWriteIo(Class ignored0, Object process) {
        beginEvent(process, WRITE_EVENT);
    }

    // Finishes the pending index-1 operation with a fixed amount of 1.
    public void exitWriteIo(Class ignored0, Object process) {
        finishStreamOperation(process, WRITE_EVENT, 1);
    }

    public void exceptionWriteIo(Throwable ignored0, Class ignored1, Object process) {
        resetPayload();
    }

    public void enterWriteBytesIo(Class ignored0, Object process) {
        beginEvent(process, WRITE_EVENT);
    }

    // The second argument is the intercepted object and is passed on as the process; a byte count
    // of 0 or less records no event.
    public void exitWriteBytesIo(Class ignored0, Object process, int bytes) {
        finishStreamOperation(process, WRITE_EVENT, bytes);
    }

    public void exceptionWriteBytesIo(Throwable ignored, Class ignored0, Object ignored1, int ignored2) {
        resetPayload();
    }

    // Begins an index-0 operation, which exitReadIo or exitReadBytesIo completes.
    public void enterReadIo(Class cls, Object object) {
        beginEvent(object, READ_EVENT);
    }

    public void exitReadIo(int result, Class cls, Object object) {
        // A single-byte read returns the byte, or -1 at end of stream. A negative result maps to
        // 0, so no event is recorded; anything else counts as 1, e.g. result 65 gives amount 1.
        finishStreamOperation(object, READ_EVENT, result < 0 ? 0 : 1);
    }

    public void exceptionReadIo(Throwable ignored0, Class ignored1, Object ignored2) {
        resetPayload();
    }

    public void enterReadBytesIo(Class cls, Object object) {
        beginEvent(object, READ_EVENT);
    }

    // count is the read's return value; -1 is clamped to 0 so no event is recorded, while e.g. 512
    // gives an event with amount 512.
    public void exitReadBytesIo(int count, Class cls, Object object) {
        if (count < 0) {
            count = 0;
        }
        finishStreamOperation(object, READ_EVENT, count);
    }

    public void exceptionReadBytesIo(Throwable ignored0, Class ignored1, Object ignored2) {
        resetPayload();
    }

    // If the process has no control object, for example because it was started while not
    // recording, nothing is added.
    void emitExitEvent(Object process, int exit, ProbeInterceptorContext context, boolean async) {
        PrimaryProbeEvent event = (PrimaryProbeEvent) context.openEventFor(process);
        if (event.getControlObject() != null) {
            if (async) {
                // An asynchronous call comes from the checker thread, not from a thread working
                // with the process, so the thread id and timestamp are zeroed.
                event.setThreadId(0);
                event.setTimestamp(0L);
            }
            // additional data index 3 is the exit code
            event.getControlObject().setAdditionalData(3, String.valueOf(exit), metaData);
            context.addEvent(event);
        }
    }

    // Returns the FileOutputStream beneath a BufferedOutputStream by reading the out field
    // declared by FilterOutputStream. It walks up from the concrete class because getDeclaredField
    // sees only the fields declared by that exact class. Any other wrapper type, an inner stream
    // that is not a FileOutputStream, or a reflection failure yields null.
    static FileOutputStream unwrapFileOutputStream(OutputStream out) {
        try {
            boolean buffered = (out instanceof BufferedOutputStream);
            if (buffered) {
                try {
                    Class outClass = out.getClass();
                    Class parentClass = outClass.getSuperclass();
                    while ( !parentClass.equals(FilterOutputStream.class)) {
                        parentClass = parentClass.getSuperclass();
                    }
                    Field f = parentClass.getDeclaredField("out");
                    // out is protected in java.io, so access must be overridden; if this is
                    // refused, the throw ends in the catch and null is returned.
                    f.setAccessible(true);
                    return (FileOutputStream) f.get(out);
                } catch (Throwable t) {
                    return null;
                }
            } else if (out instanceof FileOutputStream) {
                return (FileOutputStream) out;
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // Unwraps the same way through the in field of FilterInputStream, but accepts any inner
    // InputStream. A raw FileInputStream or ProcessInputStream is returned unchanged, and anything
    // else gives null.
    static InputStream unwrapInputStream(InputStream in) {
        try {
            boolean buffered = (in instanceof BufferedInputStream);
            if (buffered) {
                try {
                    Class inClass = in.getClass();
                    Class parentClass = inClass.getSuperclass();
                    while ( !parentClass.equals(FilterInputStream.class)) {
                        parentClass = parentClass.getSuperclass();
                    }
                    Field f = parentClass.getDeclaredField("in");
                    f.setAccessible(true);
                    return (InputStream) f.get(in);
                } catch (Throwable t) {
                    return null;
                }
            } else if (in instanceof FileInputStream) {
                return in;
            } else if (in != null && "java.lang.ProcessInputStream".equals(in.getClass().getName())) {
                return in;
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("cast")
    private static String joinCommandLine(String[] cmd) {
        try { 
            StringBuilder sb = new StringBuilder(80);
            for (int i = 1; i < cmd.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                String s = (String) cmd[i];
                if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
                    /*
                     * an argument that is already quoted is appended unchanged
                     */
                    if (s.charAt(0) != '"') {
                        sb.append('"');
                        sb.append(s);
                        // A trailing backslash is doubled so it does not escape the closing quote:
                        // C:\my dir\ becomes "C:\my dir\\".
                        if (s.endsWith("\\")) {
                            sb.append("\\");
                        }
                        sb.append('"');
                    } else {
                        sb.append(s);
                    }
                } else {
                    sb.append(s);
                }
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // Writes each entry as key=value on its own line, in the map's iteration order. For example,
    // {PATH=/bin} gives "PATH=/bin\n". A null map gives an empty string, and any failure gives
    // null.
    private static String formatEnvironment(Map env) {
        try { 
            if (env == null) {
                return "";
            } else {
                StringBuilder sb = new StringBuilder();
                Iterator<Map.Entry> iterator = env.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry var = iterator.next();
                    sb.append(var.getKey());
                    sb.append('=');
                    sb.append(var.getValue());
                    sb.append('\n');
                }
                return sb.toString();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // Does nothing until trackProcess has created the checker; the lock keeps this removal from
    // overlapping the checker's iteration over the set.
    private void forgetProcess(Object process) {
        if (exitChecker != null) {
            synchronized (lock) {
                exitChecker.liveProcesses.remove(process);
            }
        }
    }

    // Creates and starts the checker on the first tracked process. The null test and the add both
    // run under the lock, so only one checker thread is ever started and the set never changes
    // during iteration.
    private void trackProcess(Process process, ProbeInterceptorContext context) {
        // tracking only on Windows
        if (!AgentEnvironment.isWindows()) {
            return;
        }
        synchronized (lock) {
            if (exitChecker == null) {
                exitChecker = new ProcessExitChecker(this);
                exitChecker.start();
            }
            exitChecker.liveProcesses.add(process);
        }
    }

}
