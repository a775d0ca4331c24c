/*
 * Base for contexts that wrap a Probe: it exposes the probe's interception methods when the probe
 * is an InterceptorProbe, and derives a class name from the subclass's order value. The static
 * registerCallees step loads that class for each context whose probe is an
 * AbstractInterceptorProbe and writes the probe into the class's public static field named probe.
 * Contexts with other probes are skipped by that step.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractProbeContext implements InterceptionListener {
    private static final String CALLEE_SUFFIX = "Callee";

    public static void registerCallees(List contexts, String packagePrefix) {
        for (Iterator it = contexts.iterator(); it.hasNext(); ) {
            AbstractProbeContext context = (AbstractProbeContext) it.next();
            if (context.getProbe() instanceof AbstractInterceptorProbe) {
                // Any failure, such as the class, the field or access to it being unavailable,
                // skips that context without a trace and moves on to the next one.
                try {
                    Class clazz = Class.forName(context.calleeName(packagePrefix));
                    Field field = clazz.getField("probe");
                    field.set(null, context.getProbe());
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
    }

    public abstract int getOrder();

    protected Probe probe;

    protected AbstractProbeContext(Probe probe) {
        this.probe = probe;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return probe instanceof InterceptorProbe
                ? ((InterceptorProbe)probe).getInterceptionMethods()
                : null;
    }

    public Probe getProbe() {
        return probe;
    }

    public String calleeName(String packagePrefix) {
        return packagePrefix + probeSuffix() + CALLEE_SUFFIX;
    }

    protected String probeSuffix() {
        // Negative orders use M in place of a minus sign, e.g. order -3 gives PM3 and order 5
        // gives P5, so with prefix x. the callee name becomes x.PM3Callee or x.P5Callee.
        return "P" + (getOrder() < 0 ? "M" + (-getOrder()) : Integer.valueOf(getOrder()));
    }
}
