/*
 * Keeps a per-class-name record of detected web component types and classifies classes by walking
 * their superclass and interface hierarchies. detectComponentType finds a type by matching names
 * against servlet, JSP page and filter types. registerIfAbsent stores a type once per class name
 * and forwards non-zero types to the abstract registerComponentType, and getComponentType reads
 * the stored value back. The shared instance returned by getInstance is an AgentProbeRegistry.
 */
package com.zendeno.agent.probe;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for the component types of classes.
 */
public abstract class ClassRegistry {
    private static final String servletClassName = "javax.servlet.http.HttpServlet";
    private static final String jspPageClassName = "javax.servlet.jsp.HttpJspPage";
    private static final String filterClassName = "javax.servlet.Filter";

    /**
     * The key is the class name, not the Class, so same-named classes from different loaders share
     * one entry. Values are Integer component types.
     */
    private ConcurrentHashMap componentTypes;

    /**
     * Register a display name for a class.
     */
    public abstract void registerDisplayName(Class clazz, String fileName, String displayName, int displayType);

    /**
     * Register a detected type of component for the given class.
     */
    public abstract void registerComponentType(Class clazz, int componentType);

    public static ClassRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The instance is created when the class initializes, so getInstance returns it to any later
     * caller.
     */
    private static AgentProbeRegistry INSTANCE = new AgentProbeRegistry();

    protected ClassRegistry() {
        try {
            componentTypes = new ConcurrentHashMap();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Get the component type that was recorded for a class.
     */
    public Integer getComponentType(Class clazz) {
        if (clazz != null) {
            return (Integer) componentTypes.get(clazz.getName());
        }
        else {
            return null;
        }
    }

    /**
     * Record a component type of a class if and only if none is
     * recorded yet. The type is recorded even if it is 0, but only a
     * non-zero type is registered; in that case true is returned.
     */
    public boolean registerIfAbsent(Class clazz, int componentType) {
        if (clazz == null) {
            return false;
        }
        else {
            String className = clazz.getName();
            // Example: the first call for a class with type 1 stores 1 and returns true. A second
            // call for the same class returns false, even with another type.
            boolean hasType = componentTypes.putIfAbsent(className, componentType) != null;
            if (hasType) {
                return false;
            } else {
                if (componentType != 0) {
                    registerComponentType(clazz, componentType);
                    return true;
                }
            }
        }

        return false;
    }

    public int detectComponentType(Class clazz) {
        return detectType(clazz, false);
    }

    // Returns 2 for a JSP page, 1 for a servlet, 5 for a filter and 0 otherwise.
    private static int detectType(Class clazz, boolean isFilterCompliant) {
        if (clazz == null) {
            return 0;
        }

        if (clazz.isInterface()) {
            return 0;
        }

        Class interfaces[] = clazz.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {
            Class anInterface = interfaces[i];

            // A JSP page interface returns at once, even if a filter interface was seen earlier in
            // this loop.
            if (implementsInterface(anInterface, jspPageClassName)) {
                return 2;
            }
            if (implementsInterface(anInterface, filterClassName)) {
                isFilterCompliant = true;
            }
        }

        Class superClass = clazz.getSuperclass();
        if (superClass == null) {
            return isFilterCompliant ? 5 : 0;
        }
        // Only the superclass name is compared, so the class named by servletClassName never gets
        // 1 from this check for itself. Matching by string means the servlet classes need not be
        // loadable here.
        if (superClass.getName().equals(servletClassName)) {
            return 1;
        }

        return detectType(superClass, isFilterCompliant);
    }

    /**
     * True when the interface is the named one or extends it, directly or through other
     * interfaces, searched depth first.
     */
    private static boolean implementsInterface(Class clazz, String interfaceName) {
        if (clazz.getName().equals(interfaceName)) {
            return true;
        }
        else {
            return hasInterfaceInHierarchy(clazz, interfaceName);
        }
    }

    private static boolean hasInterfaceInHierarchy(Class clazz, String interfaceName) {
        Class interfaces[] = clazz.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {
            Class anInterface = interfaces[i];

            if (implementsInterface(anInterface, interfaceName)) {
                return true;
            }
        }

        return false;
    }

}
