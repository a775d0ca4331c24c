/*
 * Interceptor that runs a trigger's configured actions around an intercepted method. The list
 * constructor splits the actions at a wait-for-finish marker into enter and exit actions, and
 * pulls out interceptor contexts, which are called on enter, normal exit and exception exit. Enter
 * runs actions and then contexts, while exits run contexts and then actions, so the two nest. A
 * per-thread depth counter can suppress nested calls, every callback is gated by the instance flag
 * and the global trigger flag, and any Throwable goes to the probe handler.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.AbstractProbeContext;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.ResetThreadStatusAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.util.RecursionState;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InterceptionActionChain implements InterceptorProbe {
    private TriggerAction[] enterActions, exitActions;
    private AbstractProbeContext[] chainedInterceptorContexts;
    private boolean ignoreRecursiveCalls, enabled;
    /**
     * Per-thread nesting depth, created as a fresh RecursionState for each thread and used only
     * when recursive calls are ignored.
     */
    private ThreadLocal enterCount = new ThreadLocal () {
        @Override
        protected RecursionState initialValue () {
            return new RecursionState();
        }
    };

    public InterceptionActionChain (List triggerActions, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;

        List beforeActions = new ArrayList();
        List afterActions = new ArrayList();
        List interceptors = new ArrayList();
        // Actions before a WaitForFinishAction go to enter and later ones go to exit; the marker
        // itself is not kept.
        boolean before = true;
        for (Iterator it = triggerActions.iterator(); it.hasNext();) {
            TriggerAction triggerAction = (TriggerAction)it.next();
            if (triggerAction instanceof InvokeInterceptorAction) {
                InvokeInterceptorAction invokeInterceptorAction = (InvokeInterceptorAction)triggerAction;
                AbstractProbeContext interceptorContext = invokeInterceptorAction.getInstrumentationTarget();
                // Interceptor actions are not executed as actions. Only their context is kept, and
                // one without a context is skipped.
                if (interceptorContext != null)
                    interceptors.add(interceptorContext);
            } else if (triggerAction instanceof WaitForFinishAction)
                before = false;
            else if (triggerAction instanceof OverrideThreadStatusAction) {
                // A thread status override always runs on enter, even after the marker, and is
                // paired with a ResetThreadStatusAction appended to the exit actions.
                beforeActions.add(triggerAction);
                afterActions.add(new ResetThreadStatusAction());
            } else if (before)
                beforeActions.add(triggerAction);
            else
                afterActions.add(triggerAction);
        }

        this.enterActions = (TriggerAction[])beforeActions.toArray(new TriggerAction[beforeActions.size()]);
        this.exitActions = (TriggerAction[])afterActions.toArray(new TriggerAction[afterActions.size()]);
        this.chainedInterceptorContexts = (AbstractProbeContext[])interceptors.toArray(new AbstractProbeContext[interceptors.size()]);
    }

    /**
     * Wraps a single interceptor context with no trigger actions on either side.
     */
    public InterceptionActionChain (ProbeInterceptorContext context, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
        chainedInterceptorContexts = new ProbeInterceptorContext[] { context };
        enterActions = new TriggerAction[0];
        exitActions = new TriggerAction[0];
    }

    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
    }

    public void interceptionEnter (InterceptorContext context, Object obj, Class clazz, String className, String methodName, String methodSignature, Object[] args) {
        try {
            // Depth is counted before the enabled check, so enter and exit stay balanced even if
            // enabling changes during a call.
            if (!checkEnter())
                return;
            if (enabled && TriggerManager.globalEnabled) {
                for (int i = 0; i < enterActions.length; i++)
                    enterActions[i].execute();
                for (int i = 0; i < chainedInterceptorContexts.length; i++)
                    chainedInterceptorContexts[i].onEnter (obj, clazz, className, methodName, methodSignature, args);
            }
        } catch (Throwable e) {
            // Throwables from actions or interceptors are handed to the probe handler instead of
            // propagating into the intercepted method.
            ProbeHandler.handleThrowable(e);
        }
    }

    public void interceptionExit (InterceptorContext context, Class clazz, String className, String methodName, String methodSignature, Object result) {
        try {
            if (!checkExit())
                return;
            if (enabled && TriggerManager.globalEnabled) {
                // Contexts run before the exit actions, the reverse of the order used on enter.
                for (int i = 0; i < chainedInterceptorContexts.length; i++)
                    chainedInterceptorContexts[i].onExit (clazz, className, methodName, methodSignature, result);
                for (int i = 0; i < exitActions.length; i++)
                    exitActions[i].execute();
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public void interceptionExceptionExit (InterceptorContext context, Class clazz, String className, String methodName, String methodSignature, Throwable t) {
        try {
            // Same gating as a normal exit, but the contexts receive the thrown Throwable instead
            // of a result.
            if (!checkExit())
                return;
            if (enabled && TriggerManager.globalEnabled) {
                for (int i = 0; i < chainedInterceptorContexts.length; i++)
                    chainedInterceptorContexts[i].onException (clazz, className, methodName, methodSignature, t);
                for (int i = 0; i < exitActions.length; i++)
                    exitActions[i].execute();
            }
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable (ex);
        }
    }

    /**
     * When ignoring recursion, only the exit that brings depth back to 0 passes: enter, enter,
     * exit, exit gives depths 1, 2, 1, 0, so just the outer pair runs.
     */
    private boolean checkExit () {
        if (ignoreRecursiveCalls) {
            RecursionState rs = (RecursionState)enterCount.get();
            rs.value--;
            return rs.value == 0;
        } else
            return true;
    }

    /**
     * Only the outermost enter, the one that raises depth to 1, passes.
     */
    private boolean checkEnter () {
        if (ignoreRecursiveCalls) {
            RecursionState rs = (RecursionState)enterCount.get();
            rs.value++;
            return rs.value == 1;
        } else
            return true;
    }

    /**
     * Returns null; the chain supplies no interception methods or metadata of its own.
     */
    public InterceptionMethod[] getInterceptionMethods () {
        return null;
    }

    public ProbeMetaData getMetaData () {
        return null;
    }
}
