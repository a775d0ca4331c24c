/*
 * Registers the classes of objects obtained through JNDI lookups and EJB proxy creation in the
 * ClassRegistry, using component type 13 with a display name built from a chosen interface, or
 * type 0 when no interface is found. getInterceptionMethods declares hooks on JBoss EJB proxy
 * creation, JBoss remote naming lookup and WebLogic context lookup. rememberTarget and
 * recordRemembered form a pair: the first stores an interface name in a thread-local, and the
 * second, run later on the same thread, reads it for the returned object.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Proxy;

/**
 * intercepts JNDI lookups that are made for obtaining EJB proxies,
 * so we get the interface that corresponds to interface for remote calls
 */
public class NamingProbe extends RecordingProbe {
    private ThreadLocal currentClassName = new ThreadLocal();

    public InterceptionMethod[] getInterceptionMethods() {
        // Only argument 0, the requested Class, is passed on entry to this hook.
        final InterceptionMethod jbossEjbProxy = new InterceptionDefinition("org/jboss/ejb/client/naming/ejb/EjbNamingContext",
            "doCreateProxy",
            "(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
            4096)
            .setLabel("jbEjbProxy").setEnterParameterIndices(new int[]{0});

        final InterceptionMethod jbossLookup = new InterceptionDefinition("org/jboss/naming/remote/protocol/v1/RemoteNamingStoreV1",
            "lookup",
            "(Ljavax/naming/Name;)Ljava/lang/Object;",
            5120)
            .setLabel("jbNaming");

        final InterceptionMethod weblogicLookup = new InterceptionDefinition("weblogic/jndi/internal/WLContextImpl",
            "lookup",
            "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
            5120)
            .setLabel("wlNaming");

        return new InterceptionMethod[]{jbossEjbProxy, jbossLookup, weblogicLookup};
    }

    /**
     * Classes that already have a component type are left alone; otherwise a JBoss EJB proxy's
     * interface decides between type 13 with a display name and plain type 0.
     */
    public void registerProxy(Object proxy, Class owner) {
        if (proxy != null) {
            final ClassRegistry registry = ClassRegistry.getInstance();
            if (registry.getComponentType(proxy.getClass()) == null) {
                final String interfaceName = findProxyInterface(proxy);
                if (interfaceName == null) {
                    registry.registerIfAbsent(proxy.getClass(), 0);
                } else {
                    // The display name, pairing the proxy class name with the interface name, is
                    // set only when registerIfAbsent returns true.
                    if (registry.registerIfAbsent(proxy.getClass(), 13)) {
                        registry.registerDisplayName(proxy.getClass(), proxy.getClass().getName(), interfaceName,
                            13);
                    }
                }
            }
        }
    }

    /**
     * Non-JBoss objects give null. A single interface is used directly; otherwise the first name
     * outside org.jboss wins, falling back to the first interface, e.g. [org.jboss.A, app.Cart]
     * gives app.Cart and [org.jboss.A, org.jboss.B] gives org.jboss.A. Any Throwable also yields
     * null.
     */
    private String findProxyInterface(Object proxy) {
        try {
            if (isJbossProxy(proxy)) {
                final Class[] interfaces = proxy.getClass().getInterfaces();
                if (interfaces.length == 1) {
                    return interfaces[0].getName();
                }
                String siname = null;
                for (int i = 0; i < interfaces.length; i++) {
                    final Class iface = interfaces[i];
                    if (!iface.getName().startsWith("org.jboss")) {
                        siname = iface.getName();
                        break;
                    }
                }
                if (siname == null) {
                    // With no interfaces this index throws, and the catch below turns that into a
                    // null result.
                    siname = interfaces[0].getName();
                }

                return siname;

            }
        } catch (Throwable t) {
            // ignored
        }
        return null;
    }

    /**
     * The handler class and each of its superclasses are matched by name, so handlers extending
     * the JBoss EJB invocation handler count too, without referencing that class.
     */
    private boolean isJbossProxy(Object proxy) {
        if (!(proxy instanceof Proxy)){
            return false;
        }
        Class ihc = Proxy.getInvocationHandler(proxy).getClass();
        while (ihc != null) {
            if (ihc.getName().equals("org.jboss.ejb.client.EJBInvocationHandler")) {
                return true;
            }
            ihc = ihc.getSuperclass();
        }

        return false;
    }

    /**
     * remembers the interface type to be recorded for the
     * published proxy's class
     */
    public void rememberTarget(Class owner, Object thiz, Class found) {
        // Kept per thread so concurrent lookups do not see each other's value; a null found stores
        // null, which makes recordRemembered do nothing.
        this.currentClassName.set(found != null ? found.getName() : null);
    }

    /**
     * Reads the name stored by rememberTarget on this thread; unlike registerProxy it does not
     * check getComponentType first and relies on registerIfAbsent alone.
     */
    public void recordRemembered(Object returned, Class owner) {
        if (returned != null) {
            final String intf = (String) this.currentClassName.get();
            if (intf != null) {
                final ClassRegistry registry = ClassRegistry.getInstance();
                if (registry.registerIfAbsent(returned.getClass(), 13)) {
                    registry.registerDisplayName(returned.getClass(), returned.getClass().getName(), intf,
                        13);
                }
            }
        }
    }

    /**
     * registers weblogic business object proxies under their business interface
     *
     * @param proxy
     * @param clazz
     */
    public void registerBusinessProxy(Object proxy, Class clazz) {
        // Only proxies implementing weblogic.ejb.spi.BusinessObject get an interface name; any
        // other class without a component type is recorded with type 0.
        if (proxy != null) {
            final ClassRegistry registry = ClassRegistry.getInstance();
            if (registry.getComponentType(proxy.getClass()) == null) {
                String interfaceName = null;
                final Class[] interfaces = proxy.getClass().getInterfaces();
                final int businessObjectIndex = indexOfBusinessObject(interfaces);
                if (businessObjectIndex > -1) {
                    interfaceName = pickWeblogicInterface(interfaces, businessObjectIndex);
                }
                if (interfaceName == null) {
                    registry.registerIfAbsent(proxy.getClass(), 0);
                } else {
                    if (registry.registerIfAbsent(proxy.getClass(), 13)) {
                        registry.registerDisplayName(proxy.getClass(), proxy.getClass().getName(), interfaceName,
                            13);
                    }
                }
            }
        }
    }

    /**
     * With exactly two interfaces, the one beside the marker is taken, e.g. marker at index 0
     * gives index 1. Otherwise the first non-marker name not starting with weblogic wins, then the
     * first non-marker one; a marker as the only interface gives null.
     */
    private String pickWeblogicInterface(Class[] interfaces, int businessObjectIndex) {
        String siname = null;
        if (interfaces.length != 2) {
            // search an interface that is not from weblogic
            for (int k = 0; k < interfaces.length; k++) {
                if (k != businessObjectIndex) {
                    final Class iface = interfaces[k];
                    if (!iface.getName().startsWith("weblogic")) {
                        siname = iface.getName();
                        break;
                    }
                }
            }


            if (siname == null) {
                for (int k = 0; k < interfaces.length; k++) {
                    if (k != businessObjectIndex) {
                        siname = interfaces[k].getName();
                        break;
                    }
                }
            }
        } else {
            final int ifcIdx = businessObjectIndex == 0 ? 1 : 0;
            siname = interfaces[ifcIdx].getName();
        }
        return siname;
    }

    private int indexOfBusinessObject(Class[] interfaces) {
        for (int i = 0; i < interfaces.length; i++) {
            final String iname = interfaces[i].getName();
            if (iname.equals("weblogic.ejb.spi.BusinessObject")) {
                return i;
            }
        }
        return -1;
    }
}
