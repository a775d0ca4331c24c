/*
 * Loads script classes through one cached ScriptClassLoader per parent loader. Just before each
 * Class.forName call, that loader is pointed at either a file source in the agent's script
 * directory or a map of classes. Both load methods are synchronized, so one call's source setting
 * is not replaced by another's before its load runs.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.collections.LoaderCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ScriptClassLoaders {
    private LoaderCache loaderCache = new LoaderCache();
    private Map registry = new HashMap();

    /**
     * A name without a dot goes into Agent's package, while a dotted name such as "a.b.Foo" keeps
     * "a.b." as its prefix.
     */
    public synchronized Class loadClass(String className, ClassLoader parentLoader) throws ClassNotFoundException {
        ScriptClassLoader scl = getScriptLoader(parentLoader);
        String packagePrefix = Agent.class.getPackage().getName() + ".";
        String fullyQualifiedName = packagePrefix + className;
        int idx = className.lastIndexOf(".");
        if (idx > -1) {
            packagePrefix = className.substring(0, idx + 1);
            fullyQualifiedName = className;
        }
        scl.setFileSource(Agent.getScriptDir(), packagePrefix, fullyQualifiedName);
        return Class.forName(fullyQualifiedName, true, scl);
    }

    public synchronized Class loadClassWithMap(String fullyQualifiedName, Map classes, ClassLoader parentLoader) throws ClassNotFoundException {
        ScriptClassLoader scl = getScriptLoader(parentLoader);
        scl.setMapSource(classes, fullyQualifiedName);
        return Class.forName(fullyQualifiedName, true, scl);
    }

    /**
     * Loaders are held only by weak references; once one is collected, a fresh loader is created
     * and cached for that parent.
     */
    private ScriptClassLoader getScriptLoader(ClassLoader parentLoader) {
        ScriptClassLoader sl = null;
        Reference ref = (Reference)loaderCache.get(parentLoader);
        if (ref != null) sl = (ScriptClassLoader)ref.get();
        if (sl == null) {
            sl = new ScriptClassLoader(parentLoader, this);
            loaderCache.put(parentLoader, new WeakReference(sl));
        }
        return sl;
    }

    Map getRegistry() {
        return registry;
    }
}
