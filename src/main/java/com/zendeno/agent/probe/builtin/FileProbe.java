/*
 * Records file I/O as timed events on control objects by pairing enter, exit and exception
 * callbacks for stream reads and writes, FileChannel transfers and RandomAccessFile operations.
 * Enter handlers call beginTimedEvent with an operation code. The matching exit handler finishes
 * that event with a byte or call count clamped at zero, while the exception handler calls
 * clearPending instead, so each enter must come before its exit or exception. Open callbacks emit
 * a coded open event named after the file, with its parent directory attached. Process stream and
 * getChannel callbacks pass the returned objects to the context's structure bookkeeping.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.agent.probe.support.TypeDescriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Hook names match the suffixes of the handler trios below, so writeIo pairs with enterWriteIo,
 * exitWriteIo and exceptionWriteIo. Data hooks use priority 65536, while open, getChannel and
 * close use 70656. An after type matches the trailing argument the exit handler takes, such as the
 * int count for writeBytesIo or the path for openFis.
 */
@Hooks(value = {@Hook(name = "writeIo", priority = 65536, type = TypeDescriptor.VOID),
        @Hook(name = "writeBytesIo", priority = 65536, after = TypeDescriptor.INT, type = TypeDescriptor.VOID),
        @Hook(name = "readIo", priority = 65536, type = TypeDescriptor.INT),
        @Hook(name = "readBytesIo", priority = 65536, type = TypeDescriptor.INT),
        @Hook(name = "openFis", priority = 70656, after = TypeDescriptor.OBJECT, type = TypeDescriptor.VOID),
        @Hook(name = "openFos", priority = 70656, after = TypeDescriptor.OBJECT, type = TypeDescriptor.VOID),
        @Hook(name = "getChannel", priority = 70656, type = TypeDescriptor.OBJECT),
        @Hook(name = "close", priority = 70656, type = TypeDescriptor.VOID)})
public class FileProbe extends AbstractIoProbe {

    // Class names use the JVM internal form with slashes, which goes together with the raw method
    // descriptors given to InterceptionDefinition.
    private static final String FILE_CHANNEL_CLASS = "sun/nio/ch/FileChannelImpl";
    private static final String RANDOM_ACCESS_FILE_CLASS = "java/io/RandomAccessFile";
    private static final String TRANSFER_FROM_METHOD = "transferFrom";
    private static final String TRANSFER_TO_METHOD = "transferTo";
    private static final String GET_CHANNEL_METHOD = "getChannel";

    // These names also serve as FileChannel method names in the interception list, where WRITE and
    // READ each cover three overloads.
    public static final String WRITE = "write";
    public static final String READ = "read";
    public static final String WRITE_BYTES = "writeBytes";
    public static final String READ_BYTES = "readBytes";

    private static final String OPEN_METHOD = "open";
    private static final String CLOSE_METHOD = "close";

    public static final int CALL_ENTER = 0;
    public static final int CALL_EXIT = 1;
    public static final int CALL_ERROR = 2;

    // Operation codes passed to beginTimedEvent and finishTimedEvent. Values 0 to 3 line up with
    // positions in customTypeNames and customColors, so OP_CHANNEL_READ (2) is labelled "Channel
    // read".
    public static final int OP_READ = 0;
    public static final int OP_WRITE = 1;
    public static final int OP_CHANNEL_READ = 2;
    public static final int OP_CHANNEL_WRITE = 3;

    public InterceptionMethod[] getInterceptionMethods() {
        // openRa exposes parameter 0 of open(String,int), the path, on exit, and exitOpenRa
        // receives it as its String argument. The error stream and input stream getters both use
        // processGetIn because each returns an InputStream.
        return new InterceptionMethod[]{
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, GET_CHANNEL_METHOD, "()Ljava/nio/channels/FileChannel;", 70656).setLabel("getChannel"),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, OPEN_METHOD, "(Ljava/lang/String;I)V", 70656).setLabel("openRa").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, CLOSE_METHOD, "()V", 70656).setLabel("close"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, TRANSFER_FROM_METHOD, "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 65536).setLabel("writeChLong"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, TRANSFER_TO_METHOD, "(JJLjava/nio/channels/WritableByteChannel;)J", 65536).setLabel("readChLong"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;)I", 65536).setLabel("writeChInt"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;J)I", 65536).setLabel("writeChInt"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "([Ljava/nio/ByteBuffer;II)J", 65536).setLabel("writeChLong"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "(Ljava/nio/ByteBuffer;)I", 65536).setLabel("readChInt"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "(Ljava/nio/ByteBuffer;J)I", 65536).setLabel("readChInt"),
                new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "([Ljava/nio/ByteBuffer;II)J", 65536).setLabel("readChLong"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 70656).setLabel("processGetIn"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 70656).setLabel("processGetIn"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 70656).setLabel("processGetOut"),
                new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 70656).setLabel("processGetIn"),
                new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 70656).setLabel("processGetIn"),
                new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 70656).setLabel("processGetOut"),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        final MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Files")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);
        metaData.openTypeName("File opened").closeTypeName("File closed");
        // Order matters: entry i names operation code i, so "Read" is OP_READ and "Channel write"
        // is OP_CHANNEL_WRITE. The colors follow the same order.
        metaData.customTypeNames(new String[]{"Read", "Write", "Channel read", "Channel write"});
        metaData.customColors(new int[]{COLOR_GREEN, COLOR_BLUE, COLOR_GREEN_VARIANT, COLOR_BLUE_VARIANT});
        // Positions 0, 1 and 2 line up with the classId values the open handlers pass: OP_READ (0)
        // from exitOpenRa, OP_WRITE (1) from exitOpenFis and OP_CHANNEL_READ (2) from exitOpenFos.
        metaData.customOpenTypeNames(new String[]{"RandomAccessFile", "FileInputStream", "FileOutputStream"});
        metaData.eventType(EventKind.CONTROL_OBJECT);
        // Describes the single extra argument each open event carries, which is the parent
        // directory built in recordFileEvent.
        metaData.addAdditionalControlObjectData("Parent Directory", DataType.STRING, true);
        // Each telemetry entry merges stream and channel codes, so a FileChannel write counts
        // toward Write Operations and Write Throughput the same way a stream write does.
        final int[] write = {FileProbe.OP_WRITE, FileProbe.OP_CHANNEL_WRITE};
        final int[] read = {FileProbe.OP_READ, FileProbe.OP_CHANNEL_READ};
        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", write, "wo", false);
        metaData.addCountTelemetry("Read Operations", read, "ro", false);
        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", write, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", read, "rt", false);
        metaData.startTelemetryGroup("Open Files");
        metaData.addOpenControlObjectTelemetry("Recorded Open File Objects", "of");
        // Sum groups reuse the read and write code arrays that the telemetry above uses.
        metaData.addSumGroup("read", read);
        metaData.addSumGroup("write", write);
        return metaData;
    }

    // Each control object's data is wrapped in a FilePayload.
    protected BasePayloadInfo createPayload(Object controlObjectData) {
        return new FilePayload(controlObjectData);
    }

    // A single-byte write: writeIo has no after type, so no count arrives and the exit records
    // exactly 1.
    public void enterWriteIo(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_WRITE);
    }

    public void exitWriteIo(Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_WRITE, 1);
    }

    // A failed write is dropped through clearPending rather than finished, so it adds nothing to
    // counts or throughput.
    public void exceptionWriteIo(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterWriteBytesIo(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_WRITE);
    }

    // count is the int captured by the writeBytesIo hook's INT after type and is recorded without
    // clamping.
    public void exitWriteBytesIo(Class clazz, Object controlObject, int count) {
        finishTimedEvent(controlObject, OP_WRITE, count);
    }

    public void exceptionWriteBytesIo(Throwable throwable, Class clazz, Object controlObject, int count) {
        clearPending();
    }

    public void enterReadIo(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_READ);
    }

    // count is the read() result. A byte value counts as 1 and -1 at end of stream counts as 0;
    // for example, 65 gives 1 and -1 gives 0.
    public void exitReadIo(int count, Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_READ, count < 0 ? 0 : 1);
    }

    public void exceptionReadIo(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterReadBytesIo(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_READ);
    }

    public void exitReadBytesIo(int count, Class clazz, Object controlObject) {
        // A -1 end-of-stream result becomes 0 so the recorded byte count is not negative.
        if (count < 0) count = 0;
        finishTimedEvent(controlObject, OP_READ, count);
    }

    public void exceptionReadBytesIo(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterWriteChInt(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_CHANNEL_WRITE);
    }

    // A negative channel write result is clamped to 0 before it is recorded.
    public void exitWriteChInt(int count, Class clazz, Object controlObject) {
        if (count < 0) count = 0;
        finishTimedEvent(controlObject, OP_CHANNEL_WRITE, count);
    }

    public void exceptionWriteChInt(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterWriteChLong(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_CHANNEL_WRITE);
    }

    // Covers transferFrom and the gathering write, both of which return long. The value is
    // clamped, then cast to int for finishTimedEvent.
    public void exitWriteChLong(long count, Class clazz, Object controlObject) {
        if (count < 0) count = 0;
        finishTimedEvent(controlObject, OP_CHANNEL_WRITE, (int) count);
    }

    public void exceptionWriteChLong(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterReadChInt(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_CHANNEL_READ);
    }

    // -1 at end of channel becomes 0, so such a read records a call with 0 bytes.
    public void exitReadChInt(int count, Class clazz, Object controlObject) {
        if (count < 0) count = 0;
        finishTimedEvent(controlObject, OP_CHANNEL_READ, count);
    }

    public void exceptionReadChInt(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterReadChLong(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_CHANNEL_READ);
    }

    // Covers transferTo and the scattering read. The long result is clamped, then cast to int.
    public void exitReadChLong(long count, Class clazz, Object controlObject) {
        if (count < 0) count = 0;
        finishTimedEvent(controlObject, OP_CHANNEL_READ, (int) count);
    }

    public void exceptionReadChLong(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    // Emits one open event, and only when currentState() returns a thread state; with none, the
    // open is not recorded. The File only splits the path: "/tmp/app.log" gives name "app.log" and
    // parent "/tmp", while a bare "app.log" gives a null parent. path must be non-null, because
    // new File(null) throws NullPointerException.
    private void recordFileEvent(Object controlObjectData, String path, int classId) {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            final File file = new File(path);
            contextImpl.addEvent(contextImpl.openCodedEventWithArgs(threadState.threadManager, file.getName(), controlObjectData, classId, new Object[]{file.getParent()}));
        }
    }

    // Passes 1 as classId, the position of "FileInputStream" in customOpenTypeNames.
    public void exitOpenFis(Class clazz, Object controlObjectData, String path) {
        recordFileEvent(controlObjectData, path, OP_WRITE);
    }

    // Passes 2, the position of "FileOutputStream" in customOpenTypeNames.
    public void exitOpenFos(Class clazz, Object controlObjectData, String path) {
        recordFileEvent(controlObjectData, path, OP_CHANNEL_READ);
    }

    // Passes 0, the position of "RandomAccessFile"; path arrives through the exit parameter index
    // 0 set in getInterceptionMethods.
    public void exitOpenRa(Class clazz, Object controlObjectData, String path) {
        recordFileEvent(controlObjectData, path, OP_READ);
    }

    // The stream returned by a process getter is unwrapped through ProcessProbe. It goes to
    // releaseStructure only when the underlying stream is a FileInputStream, and other stream
    // types are left alone.
    public void exitProcessGetIn(InputStream inputStream, Class clazz, Object controlObjectData) {
        if (currentState() != null) {
            InputStream unwrapped = ProcessProbe.unwrapInputStream(inputStream);
            if (unwrapped instanceof FileInputStream) {
                contextImpl.releaseStructure(unwrapped);
            }
        }
    }

    // The unwrapped output stream goes to releaseStructure with no type check.
    public void exitProcessGetOut(OutputStream outputStream, Class clazz, Object controlObjectData) {
        if (currentState() != null) {
            contextImpl.releaseStructure(ProcessProbe.unwrapFileOutputStream(outputStream));
        }
    }

    // Passes the returned channel and the call's control object to findStructure. Without a thread
    // state, nothing happens.
    public void exitGetChannel(FileChannel fileChannel, Class clazz, Object controlObjectData) {
        if (currentState() != null) {
            contextImpl.findStructure(fileChannel, controlObjectData);
        }
    }
}
