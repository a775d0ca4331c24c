package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.HashSet;

public abstract class ServletProbe extends AbstractInterceptorProbe {
    public static final String FILTER_METHOD = "doFilter";
    public static final String FILTER_DESCRIPTOR = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    public static final String SERVICE_METHOD = "service";
    public static final String SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    private static final String SEND_ERROR_METHOD = "sendError";
    private static final String SET_STATUS_METHOD = "setStatus";
    private static final int SUCCESS_STATUS = 200;

    protected final HashSet excludedServlets = new HashSet();
    private ThreadLocal stateLocal = new ServletStateLocal(this);
    protected final Object[] headerNameArgs;

    protected abstract void enterRequest(Object instance, Object request);

    protected abstract void exitRequest(Throwable exception);

    protected abstract boolean isDispatchEnabled();

    protected abstract boolean isRequestTracked();

    protected ServletProbe(String headerName) {
        this.headerNameArgs = new Object[] {headerName};
        this.excludedServlets.add("org.apache.catalina.servlets.DefaultServlet");
    }

    public InterceptionMethod[] getInterceptionMethods() {
        boolean dispatchEnabled = this.isDispatchEnabled();
        int statusFlags = 6160;
        int serviceFlags = dispatchEnabled ? 16 : 0;
        serviceFlags |= 8194;
        return new InterceptionMethod[] {(new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", statusFlags)).setEnterParameterIndices(new int[] {0}).setLabel("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(I)V", statusFlags)).setEnterParameterIndices(new int[] {0}).setLabel("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(I)V", statusFlags)).setEnterParameterIndices(new int[] {0}).setLabel("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(ILjava/lang/String;)V", statusFlags)).setEnterParameterIndices(new int[] {0}).setLabel("status"), (new InterceptionDefinition(dispatchEnabled ? "javax.servlet.Servlet" : null, "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", serviceFlags)).setLabel("service").setEnterParameterIndices(new int[] {0}), (new InterceptionDefinition(dispatchEnabled ? "javax.servlet.jsp.HttpJspPage" : null, "_jspService", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", serviceFlags)).setLabel("service").setEnterParameterIndices(new int[] {0}), (new InterceptionDefinition(dispatchEnabled ? "javax.servlet.Filter" : null, "doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V", serviceFlags)).setLabel("service").setEnterParameterIndices(new int[] {0})};
    }

    public void recordStatus(Class clazz, Object response, int status) {
        if (this.contextImpl.isRecording()) {
            RequestState state = this.getState();
            // only record the status inside a request that has a payload
            if (state.depth > 0 && state.payload != null) {
                state.status = status;
            }

        }
    }

    protected RequestState getState() {
        return (RequestState)this.stateLocal.get();
    }

    public void beforeRequest(Class clazz, Object instance, Object request) {
        try {
            this.enterRequest(instance, request);
        } catch (Throwable e) {
            try {
                this.handleThrowable(e);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

    }

    public void handleCompletion(Class clazz) {
        try {
            this.exitRequest(null);
        } catch (Throwable e) {
            try {
                this.handleThrowable(e);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

    }

    public void handleError(Throwable exception, Class clazz) {
        try {
            this.exitRequest(exception);
        } catch (Throwable e) {
            try {
                this.handleThrowable(e);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

    }
}
