/*
 * Base for probes that read script settings and work with XML elements through reflection. The
 * static helpers create, query and change org.jdom2 elements through Method and Constructor
 * handles that are looked up on first use, so the class needs no compile-time reference to that
 * library. All helpers are synchronized on the class, and that lock also guards the lazy lookups
 * of the shared handles. The only per-instance state is the script-name map that configure fills
 * from the names a subclass returns in getScriptNames; getScript then loads a named script through
 * TriggerManager.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ProbeConfiguration implements Cloneable {
    /**
     * Maps a script property name to the compiled class name of its enabled script. It stays null
     * until configure runs with non-null getScriptNames, and clones share it because clone is
     * shallow.
     */
    private Map scriptNames;

    public abstract void bindElement(Object root);

    public abstract void unbindElement(Object element);

    // Reflective handles for the org.jdom2 element API, resolved on first use.

    static private Method attributeGetter = null;
    static private Method attributeSetter = null;
    static private Method childrenGetter = null;
    static private Method nameGetter = null;
    static private Constructor elementConstructor = null;
    static private Method addContentMethod = null;

    protected synchronized static String getAttribute(Object rootElement, String name, String attributeName) {
        // The handle is resolved against the class of the first element passed in, and every later
        // call reuses it whatever the element's class.
        if (attributeGetter == null) {
            try {
                attributeGetter = rootElement.getClass().getMethod("getAttributeValue", new Class[]{String.class, String.class});
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // Passes name and attributeName as the first and second String arguments, in that
            // order, and returns the invoked method's result unchanged.
            return (String) attributeGetter.invoke(rootElement, new Object[]{name, attributeName});
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException and is wrapped again in RuntimeException, so the original
            // is the cause's cause.
            throw new RuntimeException(e);
        }
    }

    protected synchronized static void setAttribute(Object rootElement, String name, String value) {
        if (attributeSetter == null) {
            try {
                attributeSetter = rootElement.getClass().getMethod("setAttribute", new Class[]{String.class, String.class});
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // The value must already be a String because the two-String setAttribute was looked
            // up; whatever the element returns is discarded.
            attributeSetter.invoke(rootElement, new Object[]{name, value});
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    protected synchronized static void addChild(Object rootElement, Object child) {
        if (addContentMethod == null) {
            try {
                // Class.forName resolves the parameter type with the loader of ProbeConfiguration; if
                // org.jdom2.Content is not visible there, this fails as a wrapped
                // ClassNotFoundException.
                addContentMethod = rootElement.getClass().getMethod("addContent", new Class[]{Class.forName("org.jdom2.Content")});
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            addContentMethod.invoke(rootElement, new Object[]{child});
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return a list containing all children of an element that have a
     * given element name.
     */
    protected synchronized static List getChildren(Object rootElement, String name) {
        if (childrenGetter == null) {
            try {
                childrenGetter = rootElement.getClass().getMethod("getChildren", (Class[]) null);
                // getName is resolved on the parent's class and then invoked on every child, so
                // children are expected to share that class.
                nameGetter = rootElement.getClass().getMethod("getName", (Class[]) null);
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // Matches are copied into a new ArrayList, so adding to or removing from the result
            // does not change the element's children.
            List children = new ArrayList();
            List allChildren = (List) childrenGetter.invoke(rootElement, (Object[]) null);
            for (Iterator iterator = allChildren.iterator(); iterator.hasNext(); ) {
                Object child = iterator.next();
                String childName = (String) nameGetter.invoke(child, (Object[]) null);
                // Names are compared case-insensitively, so asking for "Script" also returns
                // children named "script". When nothing matches the list is empty, never null.
                if (childName.equalsIgnoreCase(name)) {
                    children.add(child);
                }
            }
            return children;
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    protected synchronized static Object createChild(String name) {
        if (elementConstructor == null) {
            try {
                Class elementClass = Class.forName("org.jdom2.Element");
                elementConstructor = elementClass.getConstructor(new Class[]{String.class});
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // Each call returns a new element with the given name. Constructor failures are
            // rethrown wrapped in RuntimeException.
            return elementConstructor.newInstance(new Object[]{name});
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read the compiled script class names for the script properties
     * from the given XML configuration element.
     */
    public void configure(XMLElement rootElement) throws IOException {
        // This local array shadows the field of the same name; the field is written through
        // this.scriptNames below.
        String scriptNames[] = getScriptNames();

        // When there are no script properties, the field keeps its earlier value, so getScriptName
        // still answers from any previous load, or null.
        if (scriptNames == null) {
            return;
        }

        // Each load replaces the map, so properties missing from this configuration no longer
        // resolve to earlier class names.
        this.scriptNames = new HashMap();

        for (int i = 0; i < scriptNames.length; i++) {
            String name = scriptNames[i];

            XMLElement propertyElement = ConfigUtil.findChildElement(rootElement, name, false);
            if (propertyElement == null) {
                continue;
            }

            XMLElement scriptElement = ConfigUtil.findChildElement(propertyElement, "script", false);
            // A script counts only when its enabled attribute is true. If the attribute is missing
            // it defaults to false and the property is skipped.
            if (scriptElement == null || !scriptElement.getBooleanAttribute("enabled", false)) {
                continue;
            }

            String compiledClassName = scriptElement.getStringAttribute("compiledClassName");
            // An enabled script without a compiledClassName is skipped too, so the map holds only
            // usable class names.
            if (compiledClassName == null) {
                continue;
            }

            this.scriptNames.put(name, compiledClassName);
        }
    }

    protected final Script getScript(String name) {
        String className = getScriptName(name);

        if (className != null) {
            try {
                // Nothing is cached here: every call asks TriggerManager again, always through the
                // system class loader.
                return TriggerManager.getAgentScript(className, ClassLoader.getSystemClassLoader());
            }
            catch (Throwable t) {
                System.err.println("Could not load script for probe property " + name);
                t.printStackTrace();
                return null;
            }
        }
        return null;
    }

    protected final String getScriptName(String name) {
        return scriptNames != null ? (String) scriptNames.get(name) : null;
    }

    // Names of the script properties of this probe; none by default.
    public String[] getScriptNames() {
        // Returning null makes configure a no-op, so probes without script properties need not
        // override this.
        return null;
    }

    /**
     * These defaults suit probes without typed script properties: no parameter types, no names, no
     * return type, and every property counts as enabled.
     */
    public Class[] getScriptParameterTypes(String propertyName) {
        return null;
    }

    public String[] getScriptParameterNames(String propertyName) {
        return null;
    }

    public Class getScriptReturnType(String propertyName) {
        return null;
    }

    public boolean isEnabled(String propertyName) {
        return true;
    }

    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the scriptNames map with
            // the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable; the null return only
            // satisfies the compiler.
            e.printStackTrace();
            return null;
        }
    }
}
