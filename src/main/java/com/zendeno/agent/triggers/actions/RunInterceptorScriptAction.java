/*
 * Runs compiled scripts on an intercepted method's enter, exit and exception exit, with the three
 * class names read from the enterScript, exitScript and exceptionScript attributes. Scripts are
 * loaded per class loader of the intercepted class, so a script resolves against the same loader
 * as the code it watches, and are cached weakly in a synchronized map keyed by loader. Each
 * callback looks up or loads the set, evaluates the matching script if present, and prints any
 * Throwable to the trigger log instead of passing it to the intercepted method.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.LoaderCache;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class RunInterceptorScriptAction extends InvokeInterceptorAction {

    public RunInterceptorScriptAction(XMLElement xmlElement) {
        super(new Interceptor(ConfigUtil.getCompiledClassName(xmlElement, "enterScript"), ConfigUtil
                .getCompiledClassName(xmlElement, "exitScript"), ConfigUtil.getCompiledClassName(
                xmlElement, "exceptionScript")));
    }

    static class Interceptor extends AbstractInterceptorProbe {

        private String classNameEnter;
        private String classNameExit;
        private String classNameException;

        /**
         * Values are WeakReferences to Scripts; once a set is collected, the next call for that
         * loader loads all three scripts again.
         */
        private Map classLoaderToScripts = Collections.synchronizedMap(new LoaderCache());

        public Interceptor(String classNameEnter, String classNameExit, String classNameException) {
            this.classNameEnter = classNameEnter;
            this.classNameExit = classNameExit;
            this.classNameException = classNameException;
        }

        public void interceptionEnter(InterceptorContext ctx, Object self, Class currentClass,
                String declaringClass, String methodName, String methodSignature,
                Object[] paramValues) {
            try {
                Scripts scripts = getScripts(currentClass);
                if (scripts.enterScript != null) {
                    // The receiver goes first, then the parameters: self plus two arguments gives
                    // an array of length 3; with null paramValues it holds only self.
                    Object[] args = new Object[1 + (paramValues != null ? paramValues.length : 0)];
                    args[0] = self;
                    if (paramValues != null) {
                        System.arraycopy(paramValues, 0, args, 1, paramValues.length);
                    }
                    scripts.enterScript.evaluate(args);
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.out);
            }
        }

        public void interceptionExit(InterceptorContext ctx, Class currentClass,
                String declaringClass, String methodName, String methodSignature,
                Object returnValue) {
            try {
                Scripts scripts = getScripts(currentClass);
                if (scripts.exitScript != null) {
                    // Exit scripts receive only the return value; the exception script receives
                    // only the throwable.
                    scripts.exitScript.evaluate(new Object[] { returnValue });
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.out);
            }
        }

        public void interceptionExceptionExit(InterceptorContext ctx, Class currentClass,
                String declaringClass, String methodName, String methodSignature, Throwable t) {
            try {
                Scripts scripts = getScripts(currentClass);
                if (scripts.exceptionScript != null) {
                    scripts.exceptionScript.evaluate(new Object[] { t });
                }
            } catch (Throwable t1) {
                t1.printStackTrace(TriggerLog.out);
            }
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        /**
         * A null class or a class from the bootstrap loader, whose getClassLoader returns null,
         * falls back to the system class loader.
         */
        private Scripts getScripts(Class currentClass) {
            ClassLoader cl = null;
            if (currentClass != null) {
                cl = currentClass.getClassLoader();
            }
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
            Scripts scripts = null;
            Reference scriptsRef = (Reference) classLoaderToScripts.get(cl);
            if (scriptsRef != null) {
                scripts = (Scripts)scriptsRef.get();
            }
            // Get and put are separate calls, so two threads may both load a set; the later put
            // replaces the earlier one.
            if (scripts == null) {
                scripts = new Scripts(loadScript(classNameEnter, cl), loadScript(classNameExit, cl),
                        loadScript(classNameException, cl));
                // The set is cached even when some scripts failed to load and are null, so
                // failures are not retried while the set stays reachable.
                classLoaderToScripts.put(cl, new WeakReference(scripts));
            }
            return scripts;
        }

        private Script loadScript(String className, ClassLoader cl) {
            // An absent or empty name means no script for that event, and the callback skips it.
            if (className == null || className.length() == 0) {
                return null;
            }
            try {
                return TriggerManager.getAgentScript(className, cl);
            } catch (Throwable t) {
                TriggerLog.out.println("Could not load script " + className);
                t.printStackTrace(TriggerLog.out);
                return null;
            }
        }
        
        /**
         * Holds the three scripts loaded for one class loader; any of them may be null.
         */
        static class Scripts {
            
            Script enterScript;
            Script exitScript;
            Script exceptionScript;

            Scripts(Script enterScript, Script exitScript, Script exceptionScript) {
                this.enterScript = enterScript;
                this.exitScript = exitScript;
                this.exceptionScript = exceptionScript;
            }
            
        }
    }
}
