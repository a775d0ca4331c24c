package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TimedCallSite;
import com.zendeno.agent.probe.support.ProbeException;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.ZendeNoConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiProbe extends AbstractInterceptorProbe {
    private static final int DEFAULT_CALL_SITE = -24;
    public static final int HASH_SEED = -259487595;
    private static final int FLAG_NONE = 0;
    private static final int FLAG_ONE = 1;
    private static final String STREAM_REMOTE_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
    public static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";
    public static final String INVOKE_METHOD = "invoke";

    private final ThreadLocal stateLocal = new RmiProbeStateLocal(this);
    private static volatile TcpConnectionFields tcpFields;
    private static volatile StreamRemoteCallFields streamFields;
    private boolean recordClient = false;
    boolean recordServer = false;
    private int splitMode = RmiConfiguration.SPLIT_ON;

    private final PayloadRecorder recorder;
    private final int callSiteFlag;

    public RmiProbe() {
        this.recorder = new RmiPayloadRecorder(this);
        this.callSiteFlag = DEFAULT_CALL_SITE;
    }

    public RmiProbe(PayloadRecorder recorder, int flag) {
        this.recorder = recorder;
        this.callSiteFlag = flag;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", 6144).setLabel("init").setEnterParameterIndices(new int[] {0, 2}), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "getOutputStream", "(Z)Ljava/io/ObjectOutput;", 6144).setLabel("getOutputStream").setEnterParameterIndices(new int[] {0}), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "getInputStream", "()Ljava/io/ObjectInput;", 6144).setLabel("getInputStream"), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "releaseInputStream", "()V", 6146).setLabel("releaseInputStream"), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "executeCall", "()V", 6144).setLabel("executeCall"), new InterceptionDefinition("sun/rmi/server/UnicastRef", "invoke", "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642).setLabel("invoke").setEnterParameterIndices(new int[] {0, 1}), new InterceptionDefinition("sun/rmi/server/UnicastServerRef", "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640).setLabel("dispatch").setEnterParameterIndices(new int[] {0, 1}), new InterceptionDefinition("sun/rmi/transport/tcp/TCPConnection", "getInputStream", "()Ljava/io/InputStream;", 6144).setLabel("tcpGetInputStream"), new InterceptionDefinition("sun/rmi/server/UnicastServerRef", "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144).setLabel("logCall").setEnterParameterIndices(new int[] {1}), new InterceptionDefinition("sun/rmi/server/UnicastServerRef", "logCallException", "(Ljava/lang/Throwable;)V", 6144).setLabel("logCallException").setEnterParameterIndices(new int[] {0})};
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl impl = (MetaDataImpl)ProbeMetaData.create("RMI").payload(true).events(true).telemetry(true);
        impl.addCountTelemetry("Client Calls", new int[] {0}, "cc", true);
        impl.addCountTelemetry("Server Calls", new int[] {1}, "sc", true);
        impl.addAverageDurationTelemetry("Average Client Call Duration", new int[] {0}, "cd", false);
        impl.addAverageDurationTelemetry("Average Server Call Duration", new int[] {1}, "sd", false);
        impl.customTypeNames(new String[] {"Client Call", "Server Call"});
        impl.formatPayloadOperation(true);
        return impl;
    }

    public void enterLogCallException(Class clazz, Object instance, Throwable exception) {
        ObjectStack callStack = this.getContext().callStack;
        if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallState) {
            RmiCallState callState = (RmiCallState)callStack.peek();
            if (callState.handled) {
                callState.exception = exception;
            }
        }

    }

    public void enterLogCall(Class clazz, Object instance, Object callInfo) {
        if (callInfo instanceof Method) {
            ObjectStack callStack = this.getContext().callStack;
            if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallState) {
                RmiCallState callState = (RmiCallState)callStack.peek();
                if (callState.handled) {
                    callState.method = (Method)callInfo;
                }
            }
        }

    }

    public RmiThreadContext getContext() {
        return (RmiThreadContext)this.stateLocal.get();
    }

    public void enterTcpGetInputStream(Class clazz, Object connection) throws IOException {
        TcpConnectionFields fields = this.getTcpFields(connection);
        if (fields != null && ((TCPConnection)connection).isReusable()) {
            InputStream stream = (InputStream)fields.inField.get(connection);
            if (stream == null) {
                stream = new BufferedInputStream(((Socket)fields.socketField.get(connection)).getInputStream());
            }

            if (!(stream instanceof PushbackInputStream)) {
                PushbackInputStream pushbackStream = new PushbackInputStream(stream);
                fields.inField.set(connection, pushbackStream);
            }

        }
    }

    public void enterInvoke(Class clazz, Object ref, Object remote, Method method) {
        Class remoteClass = remote.getClass();
        if (this.contextImpl.getClassRegistry().registerIfAbsent(remoteClass, 10)) {
            // Map the remote class to its interface if it implements exactly one besides Remote
            Class remoteInterface = null;
            int interfaceCount = 0;
            for (Class candidate : remoteClass.getInterfaces()) {
                if (!candidate.getName().equals(Remote.class.getName())) {
                    remoteInterface = candidate;
                    ++interfaceCount;
                }
            }

            if (interfaceCount == 1) {
                this.contextImpl.getClassRegistry().registerDisplayName(remoteClass, remoteClass.getName(), remoteInterface.getName(), 10);
            }
        }

        RmiCallContext callContext = new RmiCallContext();
        if (this.contextImpl.isRecording() && this.recordClient) {
            callContext.payload = new RmiPayloadInfo(this.contextImpl, this.metaData.getOperationName(0) + this.describeMethod(method));
        }

        this.getContext().callStack.push(callContext);
    }

    public void exitInvoke(Class clazz) {
        RmiThreadContext context = this.getContext();
        ObjectStack callStack = context.callStack;
        if (!callStack.isEmpty()) {
            Object top = callStack.pop();
            if (top instanceof RmiCallContext) {
                RmiCallContext callContext = (RmiCallContext)top;
                if (callContext.callSite != null) {
                    context.threadManager.exitCallSite();
                }

                this.recordPayload(context.threadManager, callContext.payload);
            }
        }

    }

    public void enterDispatch(Class clazz, Object serverRef, Object remote, Object call) {
        this.contextImpl.getClassRegistry().registerIfAbsent(remote.getClass(), 11);
        RmiCallState callState = new RmiCallState();
        if (call instanceof StreamRemoteCall) {
            StreamRemoteCall remoteCall = (StreamRemoteCall)call;

            try {
                ObjectInput inputStream = remoteCall.getInputStream();
                if (inputStream instanceof ZendeNoConnectionInputStream) {
                    ((ZendeNoConnectionInputStream)inputStream).handleNextCall();
                    callState.handled = true;
                }
            } catch (IOException e) {
                // the call is then not marked as handled
            }
        }

        this.getContext().callStack.push(callState);
    }

    public void exitDispatch(Class clazz) {
        RmiThreadContext context = this.getContext();
        ObjectStack callStack = context.callStack;
        if (!callStack.isEmpty()) {
            Object top = callStack.pop();
            if (top instanceof RmiCallState) {
                RmiCallState callState = (RmiCallState)top;
                this.recorder.endPayload(context.threadManager, callState);
                if (callState.interceptionId != 0L) {
                    context.threadManager.exitInterceptionMethod(callState.interceptionId, null);
                }

            }
        }
    }

    @Override
    protected boolean isAnnotatePayload(int type) {
        return type == 0;
    }

    public int getSplitMode() {
        return this.splitMode;
    }

    public boolean shouldRecordReturn() {
        boolean result = false;
        ObjectStack callStack = this.getContext().callStack;
        if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallContext) {
            RmiCallContext callContext = (RmiCallContext)callStack.peek();
            result = callContext.closeAfterCall && this.isTracking();
            callContext.closeAfterCall = false;
        }

        return result;
    }

    public void enterInit(Class clazz, Object call, Connection connection, int op) {
        ObjectStack callStack = this.getContext().callStack;
        if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallContext) {
            RmiCallContext callContext = (RmiCallContext)callStack.peek();
            callContext.connection = connection;
            callContext.closeAfterCall = op == -1;
        }

    }

    public void enterGetOutputStream(Class clazz, Object call, boolean resultStream) throws IOException {
        StreamRemoteCallFields fields = this.getStreamFields(call);
        if (fields != null) {
            Connection connection = this.getConnection(fields, call);
            if (connection != null && fields.outField.get(call) == null) {
                ZendeNoConnectionOutputStream stream = new ZendeNoConnectionOutputStream(this, connection, resultStream, this.callSiteFlag);
                fields.outField.set(call, stream);
            }
        }

    }

    public void enterGetInputStream(Class clazz, Object call) throws IOException {
        StreamRemoteCallFields fields = this.getStreamFields(call);
        if (fields != null) {
            Connection connection = this.getConnection(fields, call);
            if (connection != null && fields.inField.get(call) == null) {
                ZendeNoConnectionInputStream stream = new ZendeNoConnectionInputStream(connection, this, this.callSiteFlag);
                // the JDK's getInputStream installs the call's filter only on a stream it creates itself
                ObjectInputFilter filter = (ObjectInputFilter)fields.filterField.get(call);
                if (filter != null) {
                    stream.setObjectInputFilter(filter);
                }
                fields.inField.set(call, stream);
            }
        }

    }

    public void enterReleaseInputStream(Class clazz, Object call) throws IOException {
        RmiThreadContext context = this.getContext();
        ObjectStack callStack = context.callStack;
        if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallState) {
            RmiCallState callState = (RmiCallState)callStack.peek();
            if (callState.handled) {
                StreamRemoteCallFields fields = context.streamFields;
                if (fields == null) {
                    fields = this.getStreamFields(call);
                    context.streamFields = fields;
                }

                if (fields != null) {
                    ObjectInput input = (ObjectInput)fields.inField.get(call);
                    if (input instanceof ZendeNoConnectionInputStream) {
                        Object splitting = ((ZendeNoConnectionInputStream)input).readSplitting();
                        if (callState.interceptionId == 0L) {
                            if (splitting instanceof String) {
                                callState.interceptionId = context.threadManager.enterInterceptionMethod((String)splitting);
                            } else if (splitting instanceof TimedCallSite && this.isTracking()) {
                                callState.interceptionId = context.threadManager.enterInterceptionMethod((TimedCallSite)splitting);
                            }
                        }

                        if (callState.method != null) {
                            this.recorder.beginPayload(context.threadManager, callState);
                        }

                    }
                }
            }
        }
    }

    public void enterExecuteCall(Class clazz, StreamRemoteCall call) throws IOException, ProbeException {
        RmiThreadContext context = this.getContext();
        ObjectStack callStack = context.callStack;
        if (!callStack.isEmpty() && callStack.peek() instanceof RmiCallContext) {
            ObjectOutput outputStream = call.getOutputStream();
            if (outputStream instanceof ZendeNoConnectionOutputStream) {
                try {
                    ((RmiCallContext)callStack.peek()).callSite = ((ZendeNoConnectionOutputStream)outputStream).writeAndEnterCallSite(context.threadManager);
                } catch (IOException e) {
                    throw new ProbeException(new MarshalException("Error sending header", e));
                }
            }

        }
    }

    String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    private Connection getConnection(StreamRemoteCallFields fields, Object call) {
        Connection connection = (Connection)fields.connField.get(call);
        TcpConnectionFields connectionFields = this.getTcpFields(connection);
        return connectionFields != null && connection.isReusable() ? connection : null;
    }

    private StreamRemoteCallFields getStreamFields(Object call) {
        StreamRemoteCallFields fields = null;
        if (call != null && call.getClass().equals(StreamRemoteCall.class)) {
            fields = streamFields;
            if (fields == null) {
                fields = new StreamRemoteCallFields();
                streamFields = fields;
            }

            if (!fields.available) {
                fields = null;
            }
        }

        return fields;
    }

    private TcpConnectionFields getTcpFields(Object connection) {
        TcpConnectionFields fields = null;
        if (connection != null && connection.getClass().equals(TCPConnection.class)) {
            fields = tcpFields;
            if (fields == null) {
                fields = new TcpConnectionFields();
                tcpFields = fields;
            }

            if (!fields.available) {
                fields = null;
            }
        }

        return fields;
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState toggleState, boolean reconfigure) {
        super.setConfiguration(configuration, toggleState, reconfigure);
        if (configuration instanceof RmiConfiguration) {
            RmiConfiguration rmiConfiguration = (RmiConfiguration)configuration;
            this.recordClient = rmiConfiguration.isRecordClient();
            this.recordServer = rmiConfiguration.isRecordServer();
            this.splitMode = rmiConfiguration.getSplitMode();
        }

    }

}
