/*
 * Links work handed to another thread (thread starts, executor tasks, event queue invocations and
 * display runnables) back to the call site that handed it over. Start hooks on the submitting
 * thread store the current call site keyed by the task object in lookupCallSite, and may request a
 * retransform of the task's class. When the task later runs, trackInterception takes that call
 * site and opens an interception, pushing a frame that the matching end hook pops and closes.
 * Per-thread CallStack state pairs each start hook with its end hook. enabledKinds, set through
 * applyOptions, applyKindList or setConfiguration, selects which handoff kinds are recorded.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.RmiProbe;
import com.zendeno.agent.probe.builtin.ServletProbe;
import com.zendeno.agent.probe.builtin.WebServiceProbe;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.probe.support.TypeDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Hooks({
        @Hook(name = "start", priority = 6144),
        @Hook(name = "run", priority = 16384, type = TypeDescriptor.VOID)
})
public class InstrumentationProbe extends AbstractInterceptorProbe {
    // Set by create; the static apply methods use it and do nothing while it is null.
    private static volatile InstrumentationProbe instance;
    private static final String SUBMIT_NAME = "submit";
    private static final String INVOKE_ALL_NAME = "invokeAll";
    private static final String INVOKE_ANY_NAME = "invokeAny";
    private static final String SCHEDULE_NAME = "schedule";

    // These values index enabledKinds.
    public static final int KIND_NONE = 0;
    public static final int KIND_THREAD_START = 1;
    public static final int KIND_SPARE = 1;
    public static final int KIND_EXECUTORS = 2;
    public static final int KIND_AWT = 3;
    public static final int KIND_SWT = 4;
    public static final int KIND_RMI = 5;
    public static final int KIND_REMOTE_EJB = 6;
    public static final int KIND_WEB_SERVICES = 7;

    // applyKinds sets the tracking flags of these trackers from kinds 5, 7, 7 and 6 respectively.
    private final RmiProbe rmiTracker;
    private final WebServiceProbe webServiceTracker;
    private final ServletProbe webServiceHandler;
    private final RemoteCallProbe remoteEjbTracker;

    // Every get, put and remove on this field in this class happens inside
    // synchronized(callSitesByTask), so storing and taking call sites for task objects cannot
    // interleave.
    private static final com.zendeno.agent.util.collections.LoaderCache callSitesByTask = new com.zendeno.agent.util.collections.LoaderCache();
    // Records classes already handled by retransformClass, so repeated tasks of the same class
    // skip the retransform request.
    private static final Map retransformedClasses = new com.zendeno.agent.util.collections.base.maps.MapBuilder().weakKeys().makeMap();
    // Eight slots, indexed 0 to 7 like the KIND constants; the array also serves as the monitor
    // for configuration changes.
    private final boolean[] enabledKinds;
    // Set once any kind list has been applied; a forced-on setConfiguration then leaves that list
    // alone.
    private boolean configured;
    // While true, retransformClass requests nothing.
    private boolean forcedOn;
    private boolean disabled;
    private ThreadLocal threadState;
    // The typed source marks call sites with type 1 for thread starts, the plain source returns
    // them unchanged, and the multiple-execution source serves execute.
    private static final CallSiteSource typedFactory = new TypedCallSiteFactory();
    private static final CallSiteSource plainFactory = new PlainCallSiteFactory();
    private static final CallSiteSource multipleExecutionFactory = new MultipleExecutionCallSiteFactory();

    public static InstrumentationProbe create(RmiProbe rmiTracker, WebServiceProbe webServiceTracker, ServletProbe webServiceHandler, RemoteCallProbe remoteEjbTracker) {
        instance = new InstrumentationProbe(rmiTracker, webServiceTracker, webServiceHandler, remoteEjbTracker);
        return instance;
    }

    // Every kind starts disabled until a kind list is applied.
    private InstrumentationProbe(RmiProbe rmiTracker, WebServiceProbe webServiceTracker, ServletProbe webServiceHandler, RemoteCallProbe remoteEjbTracker) {
        this.enabledKinds = new boolean[8];
        this.configured = false;
        this.forcedOn = false;
        this.disabled = false;
        this.threadState = new CallStackLocal(this);
        this.rmiTracker = rmiTracker;
        this.webServiceTracker = webServiceTracker;
        this.webServiceHandler = webServiceHandler;
        this.remoteEjbTracker = remoteEjbTracker;
    }

    // Stores the starting thread's call site against the Thread object with type 1, so the later
    // run can be matched and checked by type.
    public void onThreadStart(Class<?> type, Object thiz) {
        if (this.isKindEnabled(KIND_THREAD_START)) {
            this.lookupCallSite(thiz, typedFactory, null, true);
        }

    }

    // Entry of run or call: opens an interception for the call site stored against thiz when
    // executors, thread starts or kind 4 are enabled; checkType is true, so nesting by type is
    // filtered.
    public void onCallStart(Class<?> type, Object thiz) {
        this.trackInterception(thiz, this.isKindEnabled(KIND_EXECUTORS) || this.isKindEnabled(KIND_THREAD_START) || this.isKindEnabled(KIND_SWT), true);
    }

    public void onCallEnd(Class<?> type) {
        this.endInterception();
    }

    // Like onCallStart, but gated on the executor kind alone.
    public void onSpawnStart(Class<?> type, Object thiz) {
        this.trackInterception(thiz, this.isKindEnabled(KIND_EXECUTORS), true);
    }

    public void onSpawnEnd(Class<?> type) {
        this.endInterception();
    }

    // Every task in the batch gets the same call site: the first lookup fetches it and later
    // iterations pass it in. For three new tasks, that is one fetch and three stores of one site.
    // enter() runs before the kind check, so onInvokeAllEnd's exit stays paired.
    public void onInvokeAllStart(Class<?> type, Object thiz, Collection tasks) {
        CallStack state = (CallStack)this.threadState.get();
        if (state.enter()) {
            if (this.isKindEnabled(KIND_EXECUTORS)) {
                ProbeHandler.CallSite callSite = null;

                for (Object o : tasks) {
                    callSite = this.lookupCallSite(o, plainFactory, callSite, true);
                }

            }
        }
    }

    public void onInvokeAllEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    // execute uses the multiple-execution source, while submit, schedule and repeat use the plain one.
    public void onExecuteStart(Class<?> type, Object thiz, Object task) {
        this.trackInvocation(task, true);
    }

    public void onExecuteEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    public void onSubmitStart(Class<?> type, Object thiz, Object task) {
        this.trackInvocation(task, false);
    }

    public void onSubmitEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    public void onScheduleStart(Class<?> type, Object thiz, Object task) {
        this.trackInvocation(task, false);
    }

    public void onScheduleEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    public void onRepeatEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    public void onRepeatStart(Class<?> type, Object thiz, Object task) {
        this.trackInvocation(task, false);
    }

    // Stores the call site against the event queue with no CallStack pairing and no retransform.
    public void onSyncStart(Class<?> type, Object eventQueue) {
        if (this.isKindEnabled(KIND_AWT)) {
            this.lookupCallSite(eventQueue, plainFactory, null, false);
        }

    }

    // checkType is false, so nested dispatches are not filtered by type.
    public void onEventDispatch(Class<?> type, Object thiz) {
        this.trackInterception(thiz, this.isKindEnabled(KIND_AWT), false);
    }

    public void onEventDispatchEnd(Class<?> type) {
        this.endInterception();
    }

    // Same pattern as trackInvocation, but gated on kind 4 and keyed by the event argument.
    public void onEventStart(Class<?> type, Object thiz, Object event) {
        CallStack state = (CallStack)this.threadState.get();
        if (state.enter() && this.isKindEnabled(KIND_SWT)) {
            this.lookupCallSite(event, plainFactory, null, true);
        }

    }

    public void onEventEnd(Class<?> type) {
        CallStack state = (CallStack)this.threadState.get();
        state.exit();
    }

    // The first two definitions name no class, so run()V and call() are matched by name and
    // descriptor. Parameter index 0 passes the task or runnable to the start handlers; the numeric
    // flags are passed through as is.
    public InterceptionMethod[] getInterceptionMethods() {
        int iface = 24848;
        return new InterceptionMethod[]{
                new InterceptionDefinition("run", "()V", 24582).setLabel("run"),
                new InterceptionDefinition("call", "()Ljava/lang/Object;", 24838).setLabel("call"),
                new InterceptionDefinition("java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", iface)
                        .setLabel("execute").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", iface)
                        .setLabel("submit").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", iface)
                        .setLabel("submit").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "submit", "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", iface)
                        .setLabel("submit").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAll", "(Ljava/util/Collection;)Ljava/util/List;", iface)
                        .setLabel("invokeMany").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAll", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", iface)
                        .setLabel("invokeMany").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAny", "(Ljava/util/Collection;)Ljava/lang/Object;", iface)
                        .setLabel("invokeMany").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ExecutorService", "invokeAny", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", iface)
                        .setLabel("invokeMany").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "schedule", "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", iface)
                        .setLabel("schedule").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "schedule", "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", iface)
                        .setLabel("schedule").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", iface)
                        .setLabel("repeat").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", iface)
                        .setLabel("repeat").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Z)V", 70656)
                        .setLabel("initInvocationEvent"),
                new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V", 16384)
                        .setLabel("dispatchInvocationEvent"),
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384)
                        .setLabel("displayExec").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384)
                        .setLabel("displayExec").setEnterParameterIndices(new int[]{0})};
    }

    // The factories pass their create argument along.
    static ProbeHandler.CallSite fetchCallSite(boolean create) {
        ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
        return ProbeHandler.getCallSite0(manager.threadId, create);
    }

    // Requires call tree recording as well as the kind flag, so the kinds stay inert while
    // recording is off.
    private boolean isKindEnabled(int kind) {
        return InstrumentationCallee.isCallTreeRecording() && this.enabledKinds[kind];
    }

    // Takes the call site stored for thiz and opens an interception, unless checkType is set and
    // state.containsType reports the site's type. The frame is pushed even when it is null, so
    // the matching endInterception pop lines up with this entry.
    private void trackInterception(Object thiz, boolean enabled, boolean checkType) {
        ProbeFrame frame = null;
        CallStack state = (CallStack)this.threadState.get();
        if (enabled) {
            ProbeHandler.CallSite callSite;
            if ((callSite = takeCallSite(thiz)) != null && (!checkType || !state.containsType(callSite.getType()))) {
                long interceptionHandle = this.contextImpl.getRecorder().getThreadManager().enterInterceptionMethod(callSite.toString());
                frame = new ProbeFrame(interceptionHandle, callSite.getType());
            }
        }

        state.push(frame);
    }

    // Null frames are popped without closing anything; otherwise the interception opened for that
    // frame is closed.
    private void endInterception() {
        CallStack state = (CallStack)this.threadState.get();
        ProbeFrame frame = state.pop();
        if (frame != null) {
            this.contextImpl.getRecorder().getThreadManager().exitInterceptionMethod(frame.interceptionHandle, null);
        }

    }

    // If the object already has a site, the current site is fetched without creating one, and if
    // it is equal the execution count is raised, so one more takeCallSite is needed before
    // removal. For example, one Runnable submitted twice from the same site is removed after its
    // second run. A different site leaves the entry unchanged; a new object gets a freshly created
    // site. The retransform request runs outside the lock.
    private ProbeHandler.CallSite lookupCallSite(Object thiz, CallSiteSource factory, ProbeHandler.CallSite callSite, boolean retransform) {
        synchronized(callSitesByTask) {
            ProbeHandler.CallSite existing = (ProbeHandler.CallSite)callSitesByTask.get(thiz);
            if (existing != null) {
                if (callSite == null) {
                    callSite = factory.findCallSite(false);
                }

                if (existing.equals(callSite)) {
                    existing.incrementExecutionCount();
                }
            } else {
                if (callSite == null) {
                    callSite = factory.findCallSite(true);
                }

                if (callSite != null) {
                    callSitesByTask.put(thiz, callSite);
                }
            }
        }

        if (retransform) {
            this.retransformClass(thiz);
        }

        return callSite;
    }

    // java.lang.Thread is recorded in the map but is not passed to Agent.retransform.
    private void retransformClass(Object thiz) {
        if (!this.forcedOn) {
            Class clazz = thiz.getClass();
            if (!retransformedClasses.containsKey(clazz)) {
                retransformedClasses.put(clazz, Boolean.TRUE);
                String className = clazz.getName();
                if (!className.equals("java.lang.Thread")) {
                    Agent.retransform(clazz);
                }
            }

        }
    }

    // Returns the stored site and removes the entry when decrementExecutionCount returns true; the
    // site is returned even on that last take.
    public static ProbeHandler.CallSite takeCallSite(Object thiz) {
        if (thiz == null) {
            return null;
        } else {
            synchronized(callSitesByTask) {
                ProbeHandler.CallSite callSite = (ProbeHandler.CallSite)callSitesByTask.get(thiz);
                if (callSite != null && callSite.decrementExecutionCount()) {
                    callSitesByTask.remove(thiz);
                }

                return callSite;
            }
        }
    }

    // multipleExecution picks the multiple-execution source, which only execute requests.
    private void trackInvocation(Object task, boolean multipleExecution) {
        CallStack state = (CallStack)this.threadState.get();
        if (state.enter() && this.isKindEnabled(KIND_EXECUTORS)) {
            this.lookupCallSite(task, multipleExecution ? multipleExecutionFactory : plainFactory, null, true);
        }

    }

    // Maps each option flag to its kind index; applyKinds clears all kinds first, so options left
    // unset are turned off. Only executors and AWT gives [2, 3].
    public static void applyOptions(TrackingOptions options) {
        InstrumentationProbe probe = instance;
        if (options != null && probe != null) {
            List kinds = new ArrayList();
            if (options.isThreadStart()) {
                kinds.add(KIND_THREAD_START);
            }

            if (options.isExecutors()) {
                kinds.add(KIND_EXECUTORS);
            }

            if (options.isAwt()) {
                kinds.add(KIND_AWT);
            }

            if (options.isSwt()) {
                kinds.add(KIND_SWT);
            }

            if (options.isRmi()) {
                kinds.add(KIND_RMI);
            }

            if (options.isRemoteEjb()) {
                kinds.add(KIND_REMOTE_EJB);
            }

            if (options.isWebServices()) {
                kinds.add(KIND_WEB_SERVICES);
            }

            probe.applyKinds(kinds);
        }
    }

    public static void applyKindList(List kinds) {
        InstrumentationProbe probe = instance;
        if (kinds != null && probe != null) {
            probe.applyKinds(kinds);
        }
    }

    // Clears every slot and then sets the listed ones, ignoring values outside 0 to 7 such as 8 or
    // -1, and then pushes the flags to the trackers under the same monitor.
    private void applyKinds(List kinds) {
        synchronized(this.enabledKinds) {
            this.configured = true;

            for (int kind = 0; kind < this.enabledKinds.length; ++kind) {
                this.enabledKinds[kind] = false;
            }

            for (Integer kind : (List<Integer>) kinds) {
                if (kind.intValue() >= 0 && kind.intValue() < this.enabledKinds.length) {
                    this.enabledKinds[kind.intValue()] = true;
                }
            }

            this.rmiTracker.tracking(this.enabledKinds[KIND_RMI]);
            this.webServiceTracker.tracking(this.enabledKinds[KIND_WEB_SERVICES]);
            this.webServiceHandler.tracking(this.enabledKinds[KIND_WEB_SERVICES]);
            this.remoteEjbTracker.tracking(this.enabledKinds[KIND_REMOTE_EJB]);
        }
    }

    // forcedOn only ever latches to true here. A kind list from an IntegerListConfig
    // is applied unless the probe is forced on and a list was already applied; applyKinds takes
    // the same monitor again, which Java's reentrant monitors allow.
    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState toggleState, boolean forcedOn) {
        super.setConfiguration(configuration, toggleState, forcedOn);
        if (toggleState == ToggleState.ENABLED && forcedOn) {
            this.forcedOn = true;
        }

        synchronized(this.enabledKinds) {
            if (!forcedOn || !this.configured) {
                if (configuration instanceof IntegerListConfig) {
                    IntegerListConfig intListConfig = (IntegerListConfig)configuration;
                    applyKindList(intListConfig.getValues());
                }
            }

        }
    }
}
