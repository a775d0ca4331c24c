/*
 * Interceptor probe driven by compiled scripts named in an XML configuration. The constructor maps
 * each configured method identifier to a method group that holds the names of its enter, exit and
 * exception scripts. On each interception a per-thread MethodIdentifier is filled in, and the
 * group's scripts are loaded against the intercepted class's loader and cached per loader. The
 * matching script is then evaluated with the context and the call data. Meta data and telemetry
 * scripts are loaded through the system class loader. Script failures are printed to
 * TriggerLog.out and never reach the intercepted code.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.LoaderCache;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ScriptedProbe extends AbstractInterceptorProbe implements TelemetryProbe {
    private String metaDataScriptName;
    private String telemetryDataScriptName;
    /**
     * Maps a class loader to a weak reference to its map from method identifier to MethodScripts.
     * The synchronized wrapper guards each single get and put.
     */
    private Map scriptCacheByLoader = Collections.synchronizedMap(new LoaderCache());
    Script telemetryScript;
    /**
     * Set once a telemetry load has been tried, even if it yielded null, so a failing script is
     * not retried.
     */
    private boolean telemetryScriptLoaded = false;
    /**
     * Maps each configured MethodIdentifier to its MethodGroup; several identifiers may share one
     * group.
     */
    private Map methodGroups = new HashMap();
    private boolean ignoreRecursiveCalls;
    private String probeName;
    private String description;
    /**
     * Gives each thread one reusable MethodIdentifier that the interception callbacks
     * re-initialise instead of allocating one per call.
     */
    private ThreadLocal identifierCache = new IdentifierThreadLocal(this);

    public ScriptedProbe(XMLElement element) throws IOException {
        super();
        ignoreRecursiveCalls = element.getBooleanAttribute("ignoreRecursiveCalls", false);

        metaDataScriptName = ConfigUtil.getCompiledClassName(element, "metaDataScript");
        telemetryDataScriptName = ConfigUtil.getCompiledClassName(element, "telemetryDataScript");
        // A missing name or description falls back to a default. The description default is
        // non-blank, so getMetaData sets a description unless the configured one is blank.
        probeName = element.getStringAttribute("name", "Unknown");
        description = element.getStringAttribute("description", "[No description set]");

        Vector children = element.getChildren();

        for (int i = 0; i < children.size(); i++) {
            XMLElement methodGroupElement = (XMLElement) children.get(i);

            // Only children named methodGroup, in any letter case, are read; all other children
            // are ignored.
            if (methodGroupElement.getName().equalsIgnoreCase("methodGroup")) {
                MethodGroup methodGroup = new MethodGroup(ConfigUtil.getCompiledClassName(methodGroupElement, "enterScript"),
                                                          ConfigUtil.getCompiledClassName(methodGroupElement, "exitScript"),
                                                          ConfigUtil.getCompiledClassName(methodGroupElement, "exceptionScript"));

                XMLElement methodsElement = ConfigUtil.findChildElement(methodGroupElement, "methods");
                // Every child of the methods element is treated as a method definition, with no
                // name check.
                Vector methodElements = methodsElement.getChildren();
                for (int j = 0; j < methodElements.size(); j++) {
                    XMLElement methodElement = (XMLElement) methodElements.get(j);
                    MethodIdentifier methodIdentifier = new MethodIdentifier(methodElement);
                    // If two groups list an equal method, the later group replaces the earlier
                    // mapping.
                    methodGroups.put(methodIdentifier, methodGroup);
                }
            }
        }
    }

    public void interceptionEnter(InterceptorContext context, Object receiver, Class clazz, String className, String methodName, String methodSignature, Object[] arguments) {
        try {
            // Nothing is loaded or evaluated while the context is not recording.
            if (!context.isRecording()) {
                return;
            }

            MethodIdentifier methodIdentifier = (MethodIdentifier) identifierCache.get();
            // The thread's identifier is overwritten in place, so it holds this call's method only
            // until the next callback on this thread.
            methodIdentifier.init(className, methodName, methodSignature);

            MethodScripts methodScripts = findMethodScripts(clazz, methodIdentifier);

            if (methodScripts == null || methodScripts.enterScript == null) {
                return;
            }

            // The enter script gets the context, the receiver, then the method arguments. Example:
            // three arguments give an array of length 5 with the arguments at indices 2 to 4; null
            // arguments give length 2.
            Object params[] = new Object[2 + (arguments != null ? arguments.length : 0)];
            params[0] = context;
            params[1] = receiver;
            if (arguments != null) {
                System.arraycopy(arguments, 0, params, 2, arguments.length);
            }

            methodScripts.enterScript.evaluate(params);
        }
        catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public void interceptionExit(InterceptorContext context, Class clazz, String className, String methodName, String methodSignature, Object returnValue) {
        try {
            if (!context.isRecording()) {
                return;
            }

            MethodIdentifier methodIdentifier = (MethodIdentifier) identifierCache.get();
            methodIdentifier.init(className, methodName, methodSignature);

            MethodScripts methodScripts = findMethodScripts(clazz, methodIdentifier);

            if (methodScripts == null || methodScripts.exitScript == null) {
                return;
            }

            // The exit script always gets exactly two values: the context and the return value.
            Object params[] = new Object[2];
            params[0] = context;
            params[1] = returnValue;

            methodScripts.exitScript.evaluate(params);
        }
        catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Class clazz, String className, String methodName, String methodSignature, Throwable throwable) {
        try {
            if (!context.isRecording()) {
                return;
            }

            MethodIdentifier methodIdentifier = (MethodIdentifier) identifierCache.get();
            methodIdentifier.init(className, methodName, methodSignature);

            MethodScripts methodScripts = findMethodScripts(clazz, methodIdentifier);

            if (methodScripts == null || methodScripts.exceptionScript == null) {
                return;
            }

            // The exception script gets the context and the thrown Throwable, in that order.
            Object params[] = new Object[2];
            params[0] = context;
            params[1] = throwable;

            methodScripts.exceptionScript.evaluate(params);
        }
        catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public ProbeMetaData getMetaData() {
        try {
            if (metaDataScriptName == null) {
                return null;
            }

            // This script is loaded again on every call through the system class loader, unlike
            // the telemetry script, which is loaded once.
            Script metaDataScript = loadScript(metaDataScriptName, ClassLoader.getSystemClassLoader());

            if (metaDataScript == null) {
                return null;
            }

            ProbeMetaData result = ProbeMetaData.create(probeName);
            // A blank description is left out, so only the name passed to create identifies the
            // probe.
            if (description.trim().length() > 0) {
                result.description(description);
            }

            // The script fills in the created object. If it throws, the catch below makes the
            // method return null.
            metaDataScript.evaluate(new Object[]{result});

            return result;
        }
        catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }

        return null;
    }

    public void fillTelemetryData(ProbeContext context, int[] buffer) {
        try {
            if (telemetryDataScriptName == null) {
                return;
            }

            if (!telemetryScriptLoaded) {
                telemetryScript = loadScript(telemetryDataScriptName, ClassLoader.getSystemClassLoader());
                telemetryScriptLoaded = true;
            }

            if (telemetryScript != null) {
                // The caller's buffer is passed as it is, so values the script writes end up
                // there.
                telemetryScript.evaluate(new Object[]{context, buffer});
            }
        }
        catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    private MethodScripts findMethodScripts(Class clazz, MethodIdentifier methodIdentifier) {
        // A null class, or a class on the bootstrap loader, which reports a null loader, falls
        // back to the system class loader.
        ClassLoader classLoader = null;
        if (clazz != null) {
            classLoader = clazz.getClassLoader();
        }
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }

        Map scriptCache = null;
        Reference cacheReference = (Reference) scriptCacheByLoader.get(classLoader);
        if (cacheReference != null) {
            // The inner map is only weakly held and may have been collected. It is then rebuilt,
            // and scripts are loaded again.
            scriptCache = (Map) cacheReference.get();
        }

        if (scriptCache == null) {
            scriptCache = Collections.synchronizedMap(new HashMap());
            scriptCacheByLoader.put(classLoader, new WeakReference(scriptCache));
        }

        MethodScripts methodScripts = (MethodScripts) scriptCache.get(methodIdentifier);

        if (methodScripts == null) {
            MethodGroup methodGroup = (MethodGroup) methodGroups.get(methodIdentifier);
            // Methods outside every group get null, which is not cached, so the group map is
            // consulted on each of their calls.
            if (methodGroup != null) {
                // Scripts load against the intercepted class's loader. A script that fails to load
                // leaves a null slot that stays cached, so it is not retried for that loader while
                // the map lives.
                methodScripts = new MethodScripts(loadScript(methodGroup.enterScript, classLoader),
                                                  loadScript(methodGroup.exitScript, classLoader),
                                                  loadScript(methodGroup.exceptionScript, classLoader));
                MethodIdentifier key = new MethodIdentifier();
                key.init(methodIdentifier.getClassName(), methodIdentifier.getMethodName(), methodIdentifier.getSignature());
                scriptCache.put(key, methodScripts);
            }
        }

        return methodScripts;
    }

    private Script loadScript(String name, ClassLoader classLoader) {
        // A null or empty name means the script is not configured, so null is returned without
        // trying to load anything.
        if (name == null || name.length() == 0) {
            return null;
        }

        try {
            return TriggerManager.getAgentScript(name, classLoader);
        }
        catch (Throwable t) {
            TriggerLog.out.println("Could not load script " + name);
            t.printStackTrace(TriggerLog.out);
        }

        return null;
    }

    public Collection getMethodIdentifiers() {
        // Returns a live view of the group map's keys, not a copy.
        return methodGroups.keySet();
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }
}
