/*
 * Forwards interception callbacks to an InterceptorProbe, handing it the ProbeInterceptorContext
 * this object was given, and reports an order chosen by its creator. With no context supplied, the
 * context passed to the probe is null and both recording checks answer true; otherwise they
 * delegate to the context. The probe must be an InterceptorProbe for the callbacks to work.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public class ContextualInterceptor extends AbstractProbeContext {
    private ProbeInterceptorContext context;
    private int order;

    public ContextualInterceptor(Probe probe, int order) {
        super(probe);
        this.order = order;
    }

    public ContextualInterceptor(Probe probe, ProbeInterceptorContext context, int order) {
        this(probe, order);
        this.context = context;
        // Only a BaseProbe is linked back to the given context; the two-argument constructor
        // leaves context null and links nothing.
        if (probe instanceof BaseProbe) {
            ((BaseProbe)probe).setContext(this.context);
        }
    }

    /**
     * Each of the three callbacks casts the probe to InterceptorProbe, so any other probe type
     * throws ClassCastException here.
     */
    public void onEnter(Object object, Class clazz, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
        ((InterceptorProbe)probe).interceptionEnter(context, object, clazz, className, methodName, methodSignature, args);
    }

    public void onExit(Class clazz, String className, String methodName, String methodSignature, Object retVal) throws Throwable {
        ((InterceptorProbe)probe).interceptionExit(context, clazz, className, methodName, methodSignature, retVal);
    }

    public void onException(Class clazz, String className, String methodName, String methodSignature, Throwable t) throws Throwable {
        ((InterceptorProbe)probe).interceptionExceptionExit(context, clazz, className, methodName, methodSignature, t);
    }

    public boolean isRecording() {
        return context == null ? true : context.isRecording();
    }

    @Override
    public int getOrder() {
        return order;
    }

    public boolean isRecordingFor(String discriminator) {
        return context == null ? true : context.isRecordingFor(discriminator);
    }
}
