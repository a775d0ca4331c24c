/*
 * Dispatches intercepted-method enter, exit and exception callbacks to the InterceptionListener of
 * the definition registered under the callback's interceptor id, and keeps the id-to-definition
 * table those callbacks read. registerInterceptions(Set) assigns the ids, reusing the id of any
 * equal earlier definition, and swaps in a new table. It then hands native code only the newly
 * supplied definitions, together with reflective handles to their fields and to getDefinedMethods
 * and isInterceptedClass, which native code can call back. Callbacks do nothing while
 * interceptionRecording is false, and listener failures go to ProbeHandler.handleThrowable instead
 * of the intercepted code.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.InterceptionListener;
import com.zendeno.agent.util.ByteKeyMap;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InterceptionCallee
{
    /**
     * Gate checked by every callback before the table lookup; written by setInterceptionRecording
     * without locking.
     */
    private static boolean interceptionRecording = false;
    /**
     * Replaced as a whole by registerInterceptions rather than edited in place, so callbacks reach
     * the table only through this static reference.
     */
    private static DefinitionMap idToInterceptionDefinition = new DefinitionTable();
    /**
     * Starts at 1 and only increases; a definition that reappears in a later registration reuses
     * its old id instead of taking a new one.
     */
    private static int nextInterceptorId = 1;

    private native static void registerInterceptions0(boolean purge,
                                                      InterceptionDefinition imt2[],
                                                      Field className,
                                                      Field methodName,
                                                      Field methodSignature,
                                                      Field enterParameterIndices,
                                                      Field exitParameterIndices,
                                                      Field tag,
                                                      Field label,
                                                      Field flags,
                                                      Field interceptorId,
                                                      Class interceptionCalleeClass,
                                                      Method getDefinedMethodsMethod,
                                                      Method isInterceptedClassMethod);

    private native static void addSubclassNames0(Method m, ByteKeyMap keyMap, ByteBuffer buf, int minBufLen,
                                                 Method lookupMethod);

    public static void getSubclassNames(Map map)
    {
        try
        {
            // Wraps the caller's map so native code can look keys up by their bytes; the direct
            // buffer's capacity is the map's maximum key length and is also passed as minBufLen.
            ByteKeyMap keyMap = new ByteKeyMap(map);
            ByteBuffer bb = ByteBuffer.allocateDirect(keyMap.getMaxKeyLength());
            // Set.add and the ByteKeyMap lookup method are passed as reflective handles for native
            // code to invoke.
            addSubclassNames0(Set.class.getMethod("add", Object.class), keyMap, bb, bb.capacity(), ByteKeyMap.lookupMethod());
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();    // can't happen
        }
    }

    public static void setInterceptionRecording(boolean recording)
    {
        interceptionRecording = recording;
    }

    public static void __ejt_i_enter(int interceptorId, Class interceptedClass, String className, String methodName, String methodSignature, Object thisPtr, Object[] params)
    {
        if (interceptionRecording)
        {
            InterceptionDefinition interceptionDefinition = (InterceptionDefinition) idToInterceptionDefinition.getById(interceptorId);
            // An id with no definition in the current table is ignored.
            if (interceptionDefinition == null)
            {
                return;
            }
            InterceptionListener interceptionListener = interceptionDefinition.getInstrumentationTarget();
            if (interceptionListener != null)
            {
                // Catching Throwable keeps listener failures from propagating into the intercepted
                // method; ProbeHandler decides how they are reported.
                try
                {
                    interceptionListener.onEnter(thisPtr, interceptedClass, className, methodName, methodSignature, params);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }

    /**
     * Same lookup and error handling as __ejt_i_enter; the return value arrives first and no this
     * reference is passed on.
     */
    public static void __ejt_i_exit(Object retVal, int interceptorId, Class interceptedClass, String className, String methodName, String methodSignature)
    {
        if (interceptionRecording)
        {
            InterceptionDefinition interceptionDefinition = (InterceptionDefinition) idToInterceptionDefinition.getById(interceptorId);
            if (interceptionDefinition == null)
            {
                return;
            }
            InterceptionListener interceptionListener = interceptionDefinition.getInstrumentationTarget();
            if (interceptionListener != null)
            {
                try
                {
                    interceptionListener.onExit(interceptedClass, className, methodName, methodSignature, retVal);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }

    /**
     * Receives the thrown cause first; otherwise the same lookup and error handling as
     * __ejt_i_enter.
     */
    public static void __ejt_i_exception(Throwable cause, int interceptorId, Class interceptedClass, String className, String methodName, String methodSignature)
    {
        if (interceptionRecording)
        {
            InterceptionDefinition interceptionDefinition = (InterceptionDefinition) idToInterceptionDefinition.getById(interceptorId);
            if (interceptionDefinition == null)
            {
                return;
            }
            InterceptionListener interceptionListener = interceptionDefinition.getInstrumentationTarget();
            if (interceptionListener != null)
            {
                try
                {
                    interceptionListener.onException(interceptedClass, className, methodName, methodSignature, cause);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }

    /**
     * Reads whichever table is current; after a registration swaps the table, this returns the new
     * table's definitions.
     */
    public static Collection getNoProbeMethods()
    {
        return idToInterceptionDefinition.values();
    }

    /**
     * Maps each current definition to itself so registerInterceptions can find, by equality with a
     * newly supplied definition, the existing instance and reuse its interceptor id.
     */
    private static Map getInterceptionMethodMap()
    {
        Map definitionMap = new HashMap();
        for (Iterator iter = idToInterceptionDefinition.values().iterator(); iter.hasNext();)
        {
            InterceptionDefinition def = (InterceptionDefinition) iter.next();
            definitionMap.put(def, def);
        }
        return definitionMap;
    }

    public static void registerInterceptions(Set newDefinitions)
    {
        DefinitionTable altDefinitionTable = new DefinitionTable();
        Map alreadyDefinedMethodMap = getInterceptionMethodMap();
        for (Iterator iter = newDefinitions.iterator(); iter.hasNext();)
        {
            InterceptionDefinition newDefinition = (InterceptionDefinition) iter.next();
            InterceptionDefinition existingDefinition = (InterceptionDefinition) alreadyDefinedMethodMap.get(newDefinition);
            // Example: the table holds A (id 1) and B (id 2) and nextInterceptorId is 3;
            // registering {B2, C}, where B2 equals B, gives B2 id 2 and C id 3 and leaves
            // nextInterceptorId at 4.
            if (existingDefinition == null)
            {
                newDefinition.setInterceptorId(nextInterceptorId++);
            }
            else
            {
                newDefinition.setInterceptorId(existingDefinition.getInterceptorId());
            }
            altDefinitionTable.put(newDefinition.getInterceptorId(), newDefinition);
        }

        // only the new definitions are passed to the native side
        InterceptionDefinition[] interceptionDefinitions = convertToArray(altDefinitionTable);

        // Earlier definitions missing from the new set keep their ids in the table, so callbacks
        // from code instrumented for them still find a listener; in the example A stays under id
        // 1, while B is replaced by B2.
        for (Iterator iter = alreadyDefinedMethodMap.keySet().iterator(); iter.hasNext();)
        {
            InterceptionDefinition definition = (InterceptionDefinition) iter.next();
            if (!newDefinitions.contains(definition))
            {
                altDefinitionTable.put(definition.getInterceptorId(), definition);
            }
        }
        // The table is complete before this assignment, and the callbacks look definitions up in
        // it from here on.
        idToInterceptionDefinition = altDefinitionTable;
        registerInterceptions(interceptionDefinitions, false);

        // Target sets are cleared only after native registration, because getDefinedMethods, which
        // was handed to native code above, reads them and returns null once they are gone.
        for (Iterator iter = idToInterceptionDefinition.values().iterator(); iter.hasNext();)
        {
            InterceptionDefinition def = (InterceptionDefinition) iter.next();
            def.setTargetSet((Set) null);
        }
    }

    public static boolean isInterceptedClass(int interceptorId, String className)
    {
        InterceptionDefinition interceptionDefinition = (InterceptionDefinition) idToInterceptionDefinition.getById(interceptorId);
        // Returns false for an unknown id or for a definition without a listener; otherwise the
        // listener's isRecordingFor decides.
        if (interceptionDefinition == null || interceptionDefinition.getInstrumentationTarget() == null)
        {
            return false;
        }
        return interceptionDefinition.getInstrumentationTarget().isRecordingFor(className);
    }

    public static InterceptionMethod[] getDefinedMethods(InterceptionDefinition def)
    {
        // Returns null rather than an empty array once the target set has been cleared, as
        // registerInterceptions does after registering; otherwise it returns a new array in the
        // set's iteration order.
        Set methodSet = def.getTargetSet();
        if (methodSet != null)
        {
            InterceptionMethod[] methods = new InterceptionMethod[methodSet.size()];
            methodSet.toArray(methods);
            return methods;
        }
        return null;
    }

    public static void registerInterceptions(InterceptionDefinition interceptionDefinition[], boolean purge)
    {
        try
        {
            // The fields are looked up by name, so renaming any of them on InterceptionMethod or
            // InterceptionDefinition makes the lookup throw; the exception is only printed, and
            // registerInterceptions0 is then not called at all.
            registerInterceptions0(purge, interceptionDefinition,
                                   InterceptionMethod.class.getDeclaredField("className"),
                                   InterceptionMethod.class.getDeclaredField("methodName"),
                                   InterceptionMethod.class.getDeclaredField("methodSignature"),
                                   InterceptionDefinition.class.getDeclaredField("enterParameterIndices"),
                                   InterceptionDefinition.class.getDeclaredField("exitParameterIndices"),
                                   InterceptionDefinition.class.getDeclaredField("tag"),
                                   InterceptionDefinition.class.getDeclaredField("label"),
                                   InterceptionDefinition.class.getDeclaredField("flags"),
                                   InterceptionDefinition.class.getDeclaredField("interceptorId"),
                                   InterceptionCallee.class,
                                   InterceptionCallee.class.getMethod("getDefinedMethods", InterceptionDefinition.class),
                                   InterceptionCallee.class.getMethod("isInterceptedClass", Integer.TYPE, String.class));
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    private static InterceptionDefinition[] convertToArray(DefinitionTable definitionTable)
    {
        // Order follows the table's values() iteration, and that is the order native code
        // receives.
        InterceptionDefinition[] interceptionDefinitions = new InterceptionDefinition[definitionTable.size()];
        int cnt = 0;
        for (Iterator iterator = definitionTable.values().iterator(); iterator.hasNext();)
        {
            interceptionDefinitions[cnt++] = (InterceptionDefinition) iterator.next();
        }
        return interceptionDefinitions;
    }
}
