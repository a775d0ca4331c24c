/*
 * Reports MBean servers built through MBeanServerBuilder.newMBeanServer to MBeanServerTracker.
 * onEnter raises a per-thread nesting depth, and onNewServer and onExit each lower it, so a server
 * is reported only when its decrement brings the depth back to zero.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.mbeans.MBeanServerTracker;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import javax.management.MBeanServer;

public class MBeanServerProbe extends AbstractInterceptorProbe {

    private ThreadLocal counters = new CounterThreadLocal(this);

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
            new InterceptionDefinition("javax/management/MBeanServerBuilder",
                "newMBeanServer",
                "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;",
                32).setLabel("newMBeanServer")
        };
    }

    public void onExit(Throwable thrown, Class called) {
        ((NestingCounter) counters.get()).decrementAndIsZero();
    }

    public void onEnter(Class callingClass, Object caller) {
        ((NestingCounter) counters.get()).increment();
    }

    public void onNewServer(MBeanServer newServer, Class called) {
        // Example: an outer call enters (depth 1) and an inner one enters (2); the inner result
        // lowers it to 1 and is skipped, and the outer result lowers it to 0 and is reported.
        if (((NestingCounter) counters.get()).decrementAndIsZero()) {
            MBeanServerTracker.serverCreated(newServer);
        }
    }
}
