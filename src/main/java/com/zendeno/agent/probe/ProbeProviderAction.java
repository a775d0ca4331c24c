/*
 * Privileged action that loads a probe provider class by name through the system class loader,
 * instantiates it with its no-argument constructor and returns the probes it supplies.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.security.PrivilegedExceptionAction;

final class ProbeProviderAction implements PrivilegedExceptionAction {

    final String providerClassName;

    ProbeProviderAction(String className) {
        this.providerClassName = className;
    }

    /**
     * The class is initialized while loading. A failure to load, access or instantiate it, or a
     * class that is not a ProbeProvider, surfaces as an exception to the caller.
     */
    public Probe[] loadProbes() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return ((ProbeProvider) Class.forName(providerClassName, true,
            ClassLoader.getSystemClassLoader()).newInstance()).getProbes();
    }

    /**
     * When run through AccessController.doPrivileged, checked exceptions from loadProbes reach the
     * caller wrapped in a PrivilegedActionException.
     */
    public Object run() throws Exception {
        return loadProbes();
    }

}
