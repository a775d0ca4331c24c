package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class SocketProbe extends AbstractIoProbe {

    private static final String SOCKET_CLASS = "java/net/Socket";
    private static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
    private static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";
    private static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";
    // JDK 8 socket streams and their JDK 13+ replacements
    private static final String SOCKET_INPUT_STREAM_CLASS = "java/net/SocketInputStream";
    private static final String SOCKET_OUTPUT_STREAM_CLASS = "java/net/SocketOutputStream";
    private static final String SOCKET_INPUT_STREAM_CLASS_13 = "java/net/Socket$SocketInputStream";
    private static final String SOCKET_OUTPUT_STREAM_CLASS_13 = "java/net/Socket$SocketOutputStream";

    public static final int OP_READ = 0;
    public static final int OP_WRITE = 1;

    // open types, the first two are the connect_0 and connect_1 labels
    public static final int OPEN_SOCKET_CONNECT = 0;
    public static final int OPEN_CHANNEL_CONNECT = 1;
    public static final int OPEN_SOCKET_ACCEPT = 2;
    public static final int OPEN_CHANNEL_ACCEPT = 3;

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition(SOCKET_CLASS, "connect", "(Ljava/net/SocketAddress;I)V", 70656).setLabel("connect_0").setExitParameterIndices(0),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "beginConnect", "(ZLjava/net/SocketAddress;)V", 70656).setLabel("connect_1").setExitParameterIndices(1),
                new InterceptionDefinition(SERVER_SOCKET_CLASS, "accept", "()Ljava/net/Socket;", 70656).setLabel("socketAccept"),
                new InterceptionDefinition(SERVER_SOCKET_CHANNEL_CLASS, "accept", "()Ljava/nio/channels/SocketChannel;", 70656).setLabel("channelAccept"),
                new InterceptionDefinition(SOCKET_CLASS, "getInputStream", "()Ljava/io/InputStream;", 70656).setLabel("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "getOutputStream", "()Ljava/io/OutputStream;", 70656).setLabel("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "close", "()V", 70656).setLabel("close"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "implCloseSelectableChannel", "()V", 70656).setLabel("close"),
                new InterceptionDefinition(SOCKET_INPUT_STREAM_CLASS, "read", "([BIII)I", 65536).setLabel("readInt"),
                new InterceptionDefinition(SOCKET_INPUT_STREAM_CLASS_13, "read", "([BII)I", 65536).setLabel("readInt"),
                new InterceptionDefinition(SOCKET_OUTPUT_STREAM_CLASS, "socketWrite", "([BII)V", 65536).setLabel("socketWrite").setExitParameterIndices(2),
                new InterceptionDefinition(SOCKET_OUTPUT_STREAM_CLASS_13, "write", "([BII)V", 65536).setLabel("socketWrite").setExitParameterIndices(2),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "read", "(Ljava/nio/ByteBuffer;)I", 65536).setLabel("readInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "read", "([Ljava/nio/ByteBuffer;II)J", 65536).setLabel("readLong"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "write", "(Ljava/nio/ByteBuffer;)I", 65536).setLabel("writeInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "write", "([Ljava/nio/ByteBuffer;II)J", 65536).setLabel("writeLong"),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        final MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Sockets")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);
        metaData.openTypeName("Socket opened").closeTypeName("Socket closed");
        metaData.customTypeNames(new String[]{"Read", "Write"});
        metaData.customColors(new int[]{COLOR_GREEN, COLOR_BLUE});
        metaData.customOpenTypeNames(new String[]{"Socket connect", "Channel connect", "Socket accept", "Channel accept"});
        metaData.eventType(EventKind.CONTROL_OBJECT);
        final int[] write = {OP_WRITE};
        final int[] read = {OP_READ};
        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", write, "wo", false);
        metaData.addCountTelemetry("Read Operations", read, "ro", false);
        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", write, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", read, "rt", false);
        metaData.startTelemetryGroup("Open Sockets");
        metaData.addOpenControlObjectTelemetry("Recorded Open Sockets", "os");
        metaData.addSumGroup("read", read);
        metaData.addSumGroup("write", write);
        return metaData;
    }

    protected BasePayloadInfo createPayload(Object controlObjectData) {
        return new SocketPayload(controlObjectData);
    }

    public void enterReadInt(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_READ);
    }

    public void exitReadInt(int count, Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_READ, count < 0 ? 0 : count);
    }

    public void exceptionReadInt(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterReadLong(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_READ);
    }

    public void exitReadLong(long count, Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_READ, count < 0 ? 0 : (int) count);
    }

    public void exceptionReadLong(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterWriteInt(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_WRITE);
    }

    public void exitWriteInt(int count, Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_WRITE, count < 0 ? 0 : count);
    }

    public void exceptionWriteInt(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterWriteLong(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_WRITE);
    }

    public void exitWriteLong(long count, Class clazz, Object controlObject) {
        finishTimedEvent(controlObject, OP_WRITE, count < 0 ? 0 : (int) count);
    }

    public void exceptionWriteLong(Throwable throwable, Class clazz, Object controlObject) {
        clearPending();
    }

    public void enterSocketWrite(Class clazz, Object controlObject) {
        beginTimedEvent(controlObject, OP_WRITE);
    }

    public void exitSocketWrite(Class clazz, Object controlObject, int length) {
        finishTimedEvent(controlObject, OP_WRITE, length);
    }

    public void exceptionSocketWrite(Throwable throwable, Class clazz, Object controlObject, int length) {
        clearPending();
    }

    private void recordOpenEvent(Object socket, Object address, int openType) {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            contextImpl.addEvent(contextImpl.openCodedEventWithArgs(threadState.threadManager, String.valueOf(address), socket, openType, OBJECTS_NO_PARAMETERS));
        }
    }

    public void exitConnect(int openType, Class clazz, Object socket, SocketAddress endpoint) {
        recordOpenEvent(socket, endpoint, openType);
    }

    public void exitSocketAccept(Object socket, Class clazz, ServerSocket serverSocket) {
        if (socket != null) {
            recordOpenEvent(socket, ((Socket) socket).getRemoteSocketAddress(), OPEN_SOCKET_ACCEPT);
        }
    }

    // null when a non-blocking channel had no pending connection
    public void exitChannelAccept(Object channel, Class clazz, ServerSocketChannel serverChannel) {
        if (channel != null) {
            recordOpenEvent(channel, ((SocketChannel) channel).socket().getRemoteSocketAddress(), OPEN_CHANNEL_ACCEPT);
        }
    }

    // reads and writes on the socket's streams are charged to the socket
    public void exitGetStream(Object stream, Class clazz, Object socket) {
        if (currentState() != null) {
            contextImpl.findStructure(stream, socket);
        }
    }

    private static class SocketPayload extends BasePayloadInfo {
        SocketPayload(Object controlObjectData) {
            super(controlObjectData);
        }

        @Override
        public int getType() {
            return -11;
        }
    }
}
