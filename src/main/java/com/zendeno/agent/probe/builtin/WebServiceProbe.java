/*
 * Intercepts JAX-WS clients and the JAX-WS handler on com.sun.net.httpserver to record web service
 * calls as payloads and to carry call sites between processes in an HTTP header. Exits of
 * Service.createDispatch and getPort map each returned proxy or dispatch object to its service
 * name, which later names the payloads. A client invocation pushes a WebServiceCallState onto the
 * per-thread stack. Outgoing-header hooks read its call site from the top of the stack and write
 * it into the request, and the exit pops it and records the payload. On the server, handle parses
 * that header, enters the remote call site and exits it when it returns.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TimedCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.agent.util.collections.base.maps.MapBuilder;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Registers a hook named addHeader, matching the label of the MessageHeader.print interception
 * that getInterceptionMethods adds conditionally.
 */
@Hooks({
        @Hook(name = "addHeader", priority = 6144),
})
public class WebServiceProbe extends AbstractInterceptorProbe {
    private static final String SERVICE_CLASS = "javax/xml/ws/Service";
    private static final String PORT_METHOD_NAME = "getPort";
    private static final String CREATE_DISPATCH_METHOD = "createDispatch";
    private static final String INVOKE_ASYNC_METHOD = "invokeAsync";
    private static final String INVOKE_METHOD = "invoke";

    // Default header name. The client methods that write the call site and enterHandle, which
    // reads it, all use headerName, so both ends must be built with the same name.
    public static final String CLIENT_HEADER_NAME = "X-ejt-ws-cs";
    public static final String PAYLOAD_HEADER_NAME = "X-acme-pws";

    // Positions in the custom type names: 0 is "Synchronous" and 1 is "Asynchronous". They are
    // used for telemetry and for the async operation-name prefix.
    private static final int SYNC_INDEX = 0;
    private static final int ASYNC_INDEX = 1;

    private final String headerName;
    // Proxy or dispatch object mapped to its service name string. rememberServiceName fills it,
    // and the enter methods read it when a call starts.
    private final Map serviceNamesByProxy;
    // Gives each thread its own WebServiceContext, so the cached methods and the call stack are
    // per thread.
    private final ThreadLocal stateLocal;

    public WebServiceProbe() {
        this(CLIENT_HEADER_NAME);
    }

    public WebServiceProbe(String headerName) {
        serviceNamesByProxy = new MapBuilder().weakKeys().makeMap();
        stateLocal = new WebServiceStateLocal(this);
        this.headerName = headerName;
    }

    // Covers six createDispatch overloads and four Service.getPort overloads plus
    // EndpointReference.getPort. setExitParameterIndices picks the Class argument handed to
    // exitGetPort as portInterface: index 1 for the (QName, Class) forms and 0 for the (Class)
    // forms.
    public InterceptionMethod[] getInterceptionMethods() {
        List methods = new ArrayList(Arrays.asList(new InterceptionMethod[]{
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel("createDispatch"),
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel("createDispatch"),
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel("createDispatch"),
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(
                        SERVICE_CLASS, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).setLabel(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(
                        SERVICE_CLASS, PORT_METHOD_NAME, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;",
                        70656).setExitParameterIndices(1).setLabel(PORT_METHOD_NAME),
                new InterceptionDefinition(
                        SERVICE_CLASS, PORT_METHOD_NAME, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        70656).setExitParameterIndices(1).setLabel(PORT_METHOD_NAME),
                new InterceptionDefinition(
                        SERVICE_CLASS, PORT_METHOD_NAME, "(Ljava/lang/Class;)Ljava/lang/Object;",
                        70656).setExitParameterIndices(0).setLabel(PORT_METHOD_NAME),
                new InterceptionDefinition(
                        SERVICE_CLASS, PORT_METHOD_NAME, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        70656).setExitParameterIndices(0).setLabel(PORT_METHOD_NAME),
                new InterceptionDefinition(
                        "javax/xml/ws/EndpointReference", PORT_METHOD_NAME, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        70656).setExitParameterIndices(0).setLabel(PORT_METHOD_NAME),
                new InterceptionDefinition(
                        "org/apache/commons/httpclient/HttpClient", "executeMethod",
                        "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
                        6144).setLabel("executeHttp").setEnterParameterIndices(1),
                new InterceptionDefinition(
                        "com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle",
                        "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).setLabel("handle").
                        setEnterParameterIndices(0),
        }));

        // MessageHeader.print is intercepted only when the recorder is not a PayloadCollector. Its
        // hook, enterAddHeader, adds the call-site header to the message header being printed.
        if (!(contextImpl.getRecorder() instanceof PayloadCollector)) {
            methods.add(new InterceptionDefinition(
                    "sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V", 6144).setLabel("addHeader"));
        }
        // The same five definitions are added for four client stacks: the JDK-internal JAX-WS, the
        // standalone JAX-WS RI, Axis2 and CXF. Each stack is given by its proxy handler class and
        // its dispatch class.
        methods.addAll(Arrays.asList(interceptionMethodsFor(
              "com/sun/xml/internal/ws/client/sei/SEIStub",
              "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        methods.addAll(Arrays.asList(interceptionMethodsFor(
              "com/sun/xml/ws/client/sei/SEIStub",
              "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        methods.addAll(Arrays.asList(interceptionMethodsFor(
              "org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
              "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        methods.addAll(Arrays.asList(interceptionMethodsFor(
              "org/apache/cxf/jaxws/JaxWsClientProxy",
              "org/apache/cxf/jaxws/DispatchImpl")));

        return (InterceptionMethod[])methods.toArray(new InterceptionMethod[methods.size()]);
    }

    // For one stack, intercepts the proxy's InvocationHandler.invoke, passing its proxy and Method
    // arguments (indices 0 and 1) on to enterInvocationHandler. It also intercepts the dispatch's
    // invoke, invokeOneWay and both invokeAsync forms.
    private InterceptionMethod[] interceptionMethodsFor(String proxyClass, String dispatchClass) {
        return new InterceptionMethod[] {
                new InterceptionDefinition(
                        proxyClass, "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;",
                        16640).setLabel("invocationHandler").setEnterParameterIndices(0, 1),
                new InterceptionDefinition(
                        dispatchClass, INVOKE_METHOD, "(Ljava/lang/Object;)Ljava/lang/Object;",
                        16640).setLabel("invoke_invoke"),
                new InterceptionDefinition(
                        dispatchClass, "invokeOneWay", "(Ljava/lang/Object;)V",
                        16640).setLabel("invoke_invokeOneWay"),
                new InterceptionDefinition(
                        dispatchClass, INVOKE_ASYNC_METHOD, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;",
                        16640).setLabel("invoke_invokeAsync"),
                new InterceptionDefinition(
                        dispatchClass, INVOKE_ASYNC_METHOD, "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
                        16640).setLabel("invoke_invokeAsync")
        };
    }

    // Both call kinds are counted, but only index 0, synchronous calls, gets an average-duration
    // telemetry.
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl meta = (MetaDataImpl)ProbeMetaData.create("Web Services").
                payload(true).events(true).telemetry(true);

        meta.startTelemetryGroup("Web Service Calls");
        meta.addCountTelemetry("Synchronous Calls", new int[] {SYNC_INDEX}, "sc", false);
        meta.addCountTelemetry("Asynchronous Calls", new int[] {ASYNC_INDEX}, "ac", false);

        meta.startTelemetryGroup("Call Duration");
        meta.addAverageDurationTelemetry(
                "Average Synchronous Call Duration", new int[] {SYNC_INDEX}, "sd", false);

        meta.customTypeNames(new String[]{ "Synchronous", "Asynchronous" });
        meta.formatPayloadOperation(true);
        return meta;
    }

    // Remembers the service name for the returned Dispatch so that enterDispatchInvoke can name
    // its payloads.
    public void exitCreateDispatch(Object result, Class returnType, Object service) {
        rememberServiceName(service, result);
    }

    public void exitGetPort(Object port, Class clazz, Object service, Class portInterface) {
        rememberServiceName(service, port);

        // hand the requested interface name on to the registry for the returned object's class
        if (port != null && portInterface != null) {
            Class cls = port.getClass();
            ClassRegistry registry = contextImpl.getClassRegistry();
            // The display name is set only when registerIfAbsent returns true. It pairs the
            // proxy's class name with the interface name the caller passed to getPort.
            if (registry.registerIfAbsent(cls, 12)) {
                registry.registerDisplayName(cls, cls.getName(), portInterface.getName(), 12);
            }
        }
    }

    // Pops the entry pushed by enterHandle. A non-zero exitToken means enterHandle entered a
    // remote call site that must be exited now. Zero means there was no usable header or tracking
    // was off. A popped object that is not a token is simply dropped.
    public void exitHandle(Class clazz) {
        WebServiceContext state = currentState();
        if (!state.callStack.isEmpty()) {
            Object obj = state.callStack.pop();
            if (obj instanceof InterceptionToken) {
                InterceptionToken token = (InterceptionToken)obj;
                if (token.exitToken != 0l) {
                    state.threadManager.exitInterceptionMethod(token.exitToken, null);
                }
            }
        }
    }

    // A token is pushed on every path, even when nothing is entered, so that the pop in exitHandle
    // always has its partner.
    public void enterHandle(Class clazz, Object handler, Object exchange) {
        WebServiceContext state = currentState();
        InterceptionToken token = new InterceptionToken();
        // continue the call site that the caller passed in the request header
        if (isTracking() && exchange != null) {
            // getRequestHeaders is looked up once per thread from the class of the first exchange
            // and reused for all later exchanges.
            if (state.getHeadersMethod == null) {
                state.getHeadersMethod = ReflectionUtil.findMethod(
                        exchange.getClass(),"getRequestHeaders",
                        new Class[0]);
            }
            Object headers = state.getHeadersMethod.invoke(exchange);
            // Only the first value of headerName is parsed. For example, a header sent twice uses
            // just the first value. A missing header, an empty list, a null first value or an
            // unparsable string all leave exitToken at 0.
            if (headers instanceof Map) {
                headers = ((Map)headers).get(headerName);
                if (headers instanceof List) {
                    List values = (List)headers;
                    if (!values.isEmpty() && values.get(0) != null) {
                        TimedCallSite callSite = TimedCallSite.parse(values.get(0).toString());
                        if (callSite != null) {
                            token.exitToken = state.threadManager.enterInterceptionMethod(callSite);
                        }
                    }
                }
            }
        }
        state.callStack.push(token);
    }

    // Loads javax.xml.ws.Service through the service's own class loader and caches it and
    // getServiceName per thread. Any Throwable, such as the class not being found, is swallowed
    // and the proxy just stays unnamed.
    private void rememberServiceName(Object service, Object proxy) {
        try {
            if (service != null) {
                WebServiceContext state = currentState();
                if (state.serviceClass == null) {
                    state.serviceClass = Class.forName(SERVICE_CLASS.replace('/', '.'), true, service.getClass().getClassLoader());
                }
                if (state.getServiceNameMethod == null) {
                    state.getServiceNameMethod = ReflectionUtil.findPublicMethod(state.serviceClass, "getServiceName", new Class[0]);
                }
                // isInstance skips callers that are not a Service, such as the intercepted
                // EndpointReference.getPort, whose service argument is the reference itself.
                if (proxy != null && state.serviceClass.isInstance(service)) {
                    Object serviceName = state.getServiceNameMethod.invoke(service);
                    if (serviceName != null) {
                        serviceNamesByProxy.put(proxy, serviceName.toString());
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    // Writes the header only when the top of the stack is a client call state with a call site,
    // that is, inside an outermost intercepted proxy or dispatch call while tracking. The add
    // method is looked up once per thread from the class of the first header object.
    public void enterAddHeader(Class clazz, Object messageHeader) {
        if (isTracking()) {
            WebServiceContext state = currentState();
            if (!state.callStack.isEmpty()) {
                Object obj = state.callStack.peek();
                if (obj instanceof WebServiceCallState) {
                    WebServiceCallState local = (WebServiceCallState)obj;
                    if (local.callSite != null) {
                        if (state.addHeaderMethod == null) {
                            state.addHeaderMethod = ReflectionUtil.findPublicMethod(
                                    messageHeader.getClass(), "add", String.class, String.class);
                        }
                        state.addHeaderMethod.invoke(messageHeader, headerName, local.callSite.toRemoteString());
                    }
                }
            }
        }
    }

    // Same header injection for Commons HttpClient, through setRequestHeader on the HttpMethod
    // argument (index 1) of executeMethod.
    public void enterExecuteHttp(Class clazz, Object httpClient, Object httpMethod) {
        if (httpMethod != null && isTracking()) {
            WebServiceContext state = currentState();
            if (!state.callStack.isEmpty()) {
                Object obj = state.callStack.peek();
                if (obj instanceof WebServiceCallState) {
                    WebServiceCallState local = (WebServiceCallState)obj;
                    if (local.callSite != null) {
                        if (state.setHeaderMethod == null) {
                            state.setHeaderMethod = ReflectionUtil.findPublicMethod(
                                    httpMethod.getClass(), "setRequestHeader", String.class, String.class);
                        }
                        state.setHeaderMethod.invoke(httpMethod, headerName, local.callSite.toRemoteString());
                    }
                }
            }
        }
    }

    // Always pushes a call state so that exitInvocationHandler's pop stays paired. The state
    // carries a payload or call site only for the outermost web service call on the stack.
    public void enterInvocationHandler(Class clazz, Object handler, Object proxy, Method method) {
        WebServiceCallState local = new WebServiceCallState();
        boolean recording = contextImpl.isRecording();
        boolean tracking = isTracking();
        WebServiceContext state = currentState();
        ObjectStack callStack = state.callStack;
        // A call state already on top means a nested intercepted call. It gets an empty state, so
        // no second payload is recorded and no second call site is entered. A token from
        // enterHandle on top does not block, so a client call made while serving a request is
        // still recorded.
        if ((recording || tracking) && (callStack.isEmpty() || !(callStack.peek() instanceof WebServiceCallState))) {
            if (recording) {
                String serviceName = (String)serviceNamesByProxy.get(proxy);
                String prefix = "";
                Class returnType = method.getReturnType();
                // A method returning a Future counts as asynchronous and its name is prefixed with
                // the operation name at ASYNC_INDEX.
                if (returnType != null && Future.class.isAssignableFrom(returnType)) {
                    prefix = metaData.getOperationName(ASYNC_INDEX);
                }
                // A known service gives serviceName.methodName; otherwise methodKey is used. For
                // example, sayHello on a proxy never seen by getPort gives pkg.HelloPort.sayHello.
                if (serviceName != null) {
                    local.payload = new WebServicePayload(contextImpl, prefix + serviceName + "." + method.getName());
                } else {
                    local.payload = new WebServicePayload(contextImpl, prefix + methodKey(method));
                }
            }
            if (tracking) {
                // The call site is named after the intercepted proxy handler class and the fixed
                // method name invoke.
                local.callSite = state.threadManager.enterCallSite(clazz.getName(), INVOKE_METHOD);
            }
        }
        callStack.push(local);
    }

    public void exitInvocationHandler(Class clazz) {
        finishCall();
    }

    // Mirrors enterInvocationHandler for Dispatch objects. A dispatch with no remembered service
    // name gets no payload, though it still enters a call site when tracking.
    public void enterDispatchInvoke(String methodName, Class clazz, Object dispatch) {
        WebServiceCallState local = new WebServiceCallState();
        boolean recording = contextImpl.isRecording();
        boolean tracking = isTracking();
        WebServiceContext state = currentState();
        ObjectStack callStack = state.callStack;
        if ((recording || tracking) && (callStack.isEmpty() || !(callStack.peek() instanceof WebServiceCallState))) {
            if (recording) {
                String serviceName = (String)serviceNamesByProxy.get(dispatch);
                if (serviceName != null) {
                    // Only invokeAsync gets the async prefix; invoke and invokeOneWay stay
                    // unprefixed.
                    String prefix = methodName.equals(INVOKE_ASYNC_METHOD) ? metaData.getOperationName(ASYNC_INDEX) : "";
                    local.payload = new WebServicePayload(contextImpl, prefix + serviceName);
                }
            }
            if (tracking) {
                local.callSite = state.threadManager.enterCallSite(clazz.getName(), methodName);
            }
        }
        callStack.push(local);
    }

    public void exitDispatchInvoke(String methodName, Class clazz) {
        finishCall();
    }

    // Pops the state pushed by the matching enter and passes its payload to recordPayload, even
    // when that payload is null because the call was nested or recording was off. exitCallSite
    // runs only if the enter entered a call site, which keeps the threadManager's call sites
    // balanced.
    private void finishCall() {
        WebServiceContext state = currentState();
        ObjectStack callStack = state.callStack;
        if (!callStack.isEmpty()) {
            Object obj = callStack.pop();
            if (obj instanceof WebServiceCallState) {
                WebServiceCallState local = (WebServiceCallState)obj;
                recordPayload(state.threadManager, local.payload, 0);
                if (local.callSite != null) {
                    state.threadManager.exitCallSite();
                }
            }
        }
    }

    private WebServiceContext currentState() {
        return (WebServiceContext)stateLocal.get();
    }

    // Fallback payload name made of the declaring class and the method, for example
    // pkg.HelloPort.sayHello.
    private String methodKey(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
