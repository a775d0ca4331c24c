/*
 * Wraps an interceptor probe as an instrumentation target for triggers; the work happens when the
 * probe's callbacks run, so execute does nothing. The probe comes either from a class named in the
 * XML, loaded with the system class loader, or from a subclass passing its own instance.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.collect.AbstractProbeContext;
import com.zendeno.agent.probe.collect.ContextualInterceptor;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class InvokeInterceptorAction extends TriggerAction {
    
    private AbstractProbeContext instrumentationTarget;
    
    public InvokeInterceptorAction(XMLElement xmlElement) {
        final String className = xmlElement.getStringAttribute("className");
        if (className != null) {
            try {
                // Checked exceptions from loading or instantiating arrive wrapped in
                // PrivilegedActionException; on that or a failed cast, or with no className,
                // instrumentationTarget stays null.
                InterceptorProbe probe = (InterceptorProbe)AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            Class cl = Class.forName(className, true, ClassLoader.getSystemClassLoader());
                            return cl.newInstance();
                        }
                    });
                initInstrumentationTarget(probe);
            } catch (PrivilegedActionException | ClassCastException ex) {
                System.err.println("ZendeNo> Could not instantiate probe " + className);
                System.err.println("ZendeNo> " + ex);
            }
        }
    }

    private void initInstrumentationTarget(InterceptorProbe probe) {
        // The registry's probe is preferred; only when it returns null is the probe wrapped in a
        // ContextualInterceptor.
        instrumentationTarget = ProbeRegistry.createProbeFor(probe);
        if (instrumentationTarget == null) {
            instrumentationTarget = new ContextualInterceptor(probe, 0);
        }
    }
    
    protected InvokeInterceptorAction(InterceptorProbe probe) {
        initInstrumentationTarget(probe);
    }
    
    public void execute() {
    }
    
    public AbstractProbeContext getInstrumentationTarget() {
        return instrumentationTarget;
    }
    
    /**
     * Holds for all subclasses unless they override it.
     */
    public boolean isTopLevelOnly() {
        return true;
    }

}
