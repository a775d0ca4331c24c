/*
 * Central per-probe context that ties a Probe to a recorder built reflectively from a given class,
 * a payload collector, a payload stack, a per-thread interface cache and a toggle state.
 * Interception callbacks go to the probe with this context attached, while the event factories
 * build PrimaryProbeEvents (openEvent uses kind 1, closeEvent kind 2, custom kinds 10 plus n) and
 * attach the ControlObject the recorder keeps for a source object. Payload creation, event
 * submission and structure lookups all delegate to the recorder, so the recorder class decides
 * where recorded data ends up.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.EnhancedInterceptorContext;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.HashMap;
import java.util.Map;

public class ProbeInterceptorContext extends AbstractProbeContext implements EnhancedInterceptorContext {

    /**
     * Starts enabled; configure replaces it unless given UNCHANGED, and isDisabled reads it
     * together with explicitlyDisabled.
     */
    private ToggleState state = ToggleState.ENABLED;
    private boolean explicitlyDisabled;
    private final MetaDataImpl metaData;
    private final ProbeRecorderBase recorder;
    private final PayloadCollector collector;
    /**
     * Integer.MAX_VALUE means no limit was given, and createPayloadInfo refuses to build payloads
     * in that case; the value also serves as the order used for callee naming.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * Returned directly by getMap, so callers read and change this map in place.
     */
    private final Map userData = new HashMap();
    private String name;
    /**
     * Backs push, pop and isPayloadStackEmpty.
     */
    private final ThreadLocalStack payloadStack = new ThreadLocalStack();
    // per-thread cache: class -> (interface name -> implements)
    private final ThreadLocal interfaceCache = new ContextLocalMap(this);

    /**
     * The five-argument form sets explicitlyDisabled after the four-argument form has set limit,
     * which in turn runs the three-argument form that does all the wiring.
     */
    public ProbeInterceptorContext(String name, Class recorderClass, Probe probe, int limit, boolean explicitlyDisabled) {
        this(name, recorderClass, probe, limit);
        this.explicitlyDisabled = explicitlyDisabled;
    }

    public ProbeInterceptorContext(String name, Class recorderClass, Probe probe, int limit) {
        this(name, recorderClass, probe);
        this.limit = limit;
    }

    public ProbeInterceptorContext(String name, Class recorderClass, Probe probe) {
        super(probe);
        this.name = name;

        // Metadata comes from the probe when there is one, and a BaseProbe is given this context
        // before the recorder exists; with a null probe metadata stays null.
        if (probe != null) {
            this.metaData = (MetaDataImpl) probe.getMetaData();
            if (probe instanceof BaseProbe) {
                ((BaseProbe) probe).setContext(this);
            }
        } else {
            this.metaData = null;
        }

        try {
            // The recorder class needs a public constructor taking exactly (Probe, MetaDataImpl,
            // ProbeInterceptorContext); it receives this context while collector is still
            // unassigned.
            this.recorder = (ProbeRecorderBase) recorderClass.getConstructor(Probe.class, MetaDataImpl.class, ProbeInterceptorContext.class).newInstance(probe, getMetaData(), this);
            if (probe != null && probe instanceof BaseProbe) {
                ((BaseProbe) probe).setRecorder(recorder);
            }
        } catch (Throwable e) {
            // Any reflective failure, including an exception thrown by the recorder's own
            // constructor, is rethrown unchecked, so no context is created.
            throw new RuntimeException(e);
        }

        // When the recorder class is itself a PayloadCollector, the one instance serves both
        // roles; otherwise a separate collector is built for this context.
        if (PayloadCollector.class.isAssignableFrom(recorderClass)) {
            collector = (PayloadCollector) recorder;
        } else {
            collector = new PayloadCollector(probe, getMetaData(), this);
        }

        // Collector flags are set only from metadata; with a null probe these setters are not
        // called at all.
        if (metaData != null) {
            collector.setSealed(metaData.isUncappedEvents());
            collector.setSampling(metaData.isUntimed());
            collector.setHeapDumpEnabled(metaData.isHeapWalkerControlObject());
        }
    }

    public String getName() {
        return name;
    }

    public ClassRegistry getClassRegistry() {
        return recorder.getClassRegistry();
    }

    public PayloadCollector getCollector() {
        return collector;
    }

    public ProbeRecorderBase getRecorder() {
        return recorder;
    }

    public void configure(ProbeConfiguration configuration, ToggleState toggleState, boolean reconfigure) {
        // UNCHANGED keeps the current state, yet the configuration and the toggle value are still
        // passed on to a BaseProbe.
        if (toggleState != ToggleState.UNCHANGED) {
            state = toggleState;
        }
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setConfiguration(configuration, toggleState, reconfigure);
        }
    }

    /**
     * Like the other two callbacks, passes this context as the probe's first argument, and needs
     * the probe to be an InterceptorProbe.
     */
    public void onEnter(Object object, Class clazz, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, object, clazz, className, methodName, methodSignature, args);
    }

    public void onExit(Class clazz, String className, String methodName, String methodSignature, Object returnValue) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, clazz, className, methodName, methodSignature, returnValue);
    }

    public void onException(Class clazz, String className, String methodName, String methodSignature, Throwable exception) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, clazz, className, methodName, methodSignature, exception);
    }

    /**
     * Always true for every discriminator, so a ContextualInterceptor that delegates here never
     * filters either.
     */
    public boolean isRecordingFor(String discriminator) {
        return true;
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * True when the constructor flag is set or the toggle state is DISABLED; a later ENABLED
     * toggle does not clear the constructor flag.
     */
    public boolean isDisabled() {
        return explicitlyDisabled || state == ToggleState.DISABLED;
    }

    @Override
    public int getOrder() {
        // The limit doubles as the order, e.g. limit 5 gives callee suffix P5, and the default
        // Integer.MAX_VALUE gives P2147483647.
        return getLimit();
    }

    /**
     * Changing the limit also changes getOrder and with it the callee class name derived from the
     * order.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public PayloadInfo createPayloadInfo(String targetClassName) {
        return createPayloadInfo(targetClassName, null);
    }

    /**
     * Requires a limit other than Integer.MAX_VALUE; the new MementoPayloadInfo gets that limit
     * and is registered with the recorder before it is returned.
     */
    public PayloadInfo createPayloadInfo(String targetClassName, Object object) {
        if (limit == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        } else {
            MementoPayloadInfo payloadInfo = new MementoPayloadInfo(this, targetClassName, object, limit);
            recorder.registerPayload(payloadInfo);
            return payloadInfo;
        }
    }

    public void push(PayloadInfo payloadInfo) {
        payloadStack.push(payloadInfo);
    }

    // returns null if the stack is empty
    public PayloadInfo pop() {
        if (payloadStack.isEmpty()) {
            return null;
        } else {
            return (PayloadInfo) payloadStack.pop();
        }
    }

    public boolean isPayloadStackEmpty() {
        return payloadStack.isEmpty();
    }

    public void addPayloadInfo(PayloadInfo payloadInfo) {
        addPayload(null, payloadInfo);
    }

    /**
     * tm may be null, as addPayloadInfo passes it; the payload must be a BasePayloadInfo or the
     * cast fails.
     */
    public void addPayload(ProbeThreadManager tm, PayloadInfo payloadInfo) {
        recorder.addPayload(tm, (BasePayloadInfo) payloadInfo);
    }

    /**
     * Only a non-null source gets a ControlObject; the open flag is set for kind 1 and the close
     * flag for kind 2, so custom kinds look up with neither, and the lookup creates a missing
     * ControlObject.
     */
    private PrimaryProbeEvent newEvent(ProbeThreadManager tm, int eventKind, Object source) {
        PrimaryProbeEvent event = newEventOfType(eventKind);
        if (source != null) {
            event.setControlObject(lookupStructure(tm, source, eventKind == 1, eventKind == 2));
        }
        return event;
    }

    private PrimaryProbeEvent newEventOfType(int eventKind) {
        PrimaryProbeEvent event;
        // Without metadata a plain event of the kind is made; otherwise the factory gets the
        // secondary-payload flag and event type from metadata, and its result is cast to
        // PrimaryProbeEvent.
        if (metaData == null) {
            event = new PrimaryProbeEvent(eventKind);
        } else {
            event = (PrimaryProbeEvent) BaseProbeEvent.create(eventKind, metaData.isSecondaryPayloads(), metaData.getEventType(), true);
        }
        return event;
    }

    private PrimaryProbeEvent buildEvent(ProbeThreadManager tm, int kind, BasePayloadInfo payloadInfo, Object source) {
        // The ControlObject is attached before fillFrom copies the payload in, and whatever
        // fillFrom returns is the result.
        return newEvent(tm, kind, source).fillFrom(payloadInfo);
    }

    public ProbeEvent openEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, Object source) {
        return buildEvent(tm, 1, (BasePayloadInfo) payloadInfo, source);
    }

    public ProbeEvent closeEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, Object source) {
        return buildEvent(tm, 2, (BasePayloadInfo) payloadInfo, source);
    }

    /**
     * Custom event kinds are stored with an offset of 10.
     */
    public ProbeEvent customEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, int kind, Object source) {
        // e.g. custom kind 3 is built as event kind 13, which stays apart from open 1 and close 2
        // for any kind of 0 or more.
        return buildEvent(tm, 10 + kind, (BasePayloadInfo) payloadInfo, source);
    }

    public ProbeEvent openNamedEvent(ProbeThreadManager tm, String className, Object source) {
        return newEvent(tm, 1, source).startNamedEvent(this, className);
    }

    public ProbeEvent openNamedEventWithArgs(ProbeThreadManager tm, String className, Object source, Object[] args) {
        // Uses code 0; unlike openNamedEvent, the lookup passes only the open flag and the code
        // and args are stored on the ControlObject.
        return openCodedEventWithArgs(tm, className, source, 0, args);
    }

    /**
     * This and the other create overloads pass a null ProbeThreadManager on to their tm-taking
     * counterparts.
     */
    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object source) {
        return openEvent(null, payloadInfo, source);
    }

    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object source) {
        return closeEvent(null, payloadInfo, source);
    }

    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int kind, Object caller) {
        return customEvent(null, payloadInfo, kind, caller);
    }

    public ProbeEvent createOpenEvent(String className, Object source) {
        return openNamedEvent(null, className, source);
    }

    public ProbeEvent createOpenEvent(String className, Object source, Object[] args) {
        return openNamedEventWithArgs(null, className, source, args);
    }

    public ProbeEvent closeNamedEvent(String traces) {
        // No source is given, so no ControlObject is attached; the traces string goes where a
        // class name normally goes.
        return newEvent(null, 2, null).startNamedEvent(this, traces);
    }

    public ProbeEvent openCodedEvent(String className, Object source, int intCode, Object[] args) {
        return openCodedEventWithArgs(null, className, source, intCode, args);
    }

    public ProbeEvent openCodedEventWithArgs(ProbeThreadManager tm, String className, Object source, int intCode, Object[] args) {
        // Built directly rather than through newEvent so that code and args can be set on the same
        // ControlObject it attaches; a null lookup result leaves the event with no ControlObject
        // and no code or args.
        PrimaryProbeEvent event = newEventOfType(1);
        if (source != null) {
            ControlObject controlObject = lookupStructure(tm, source, true, false);
            if (controlObject != null) {
                event.setControlObject(controlObject);
                controlObject.setCode(intCode);
                controlObject.setArgs(args);
            }
        }
        return event.startNamedEvent(this, className);
    }

    public ProbeEvent openEventFor(Object source) {
        return openEventForObject(null, source);
    }

    public ProbeEvent openEventForObject(ProbeThreadManager tm, Object source) {
        // The event is built with kind 2 and looked up with only the close flag set, creating a
        // ControlObject if none exists.
        PrimaryProbeEvent withEnd = newEventOfType(2);
        ControlObject controlObject = lookupStructure(tm, source, false, true);
        if (controlObject != null) {
            withEnd.setControlObject(controlObject);
            // A found ControlObject supplies its descriptor to start the event; with none, the
            // event starts as a named event with a null name.
            withEnd.startEvent(this, controlObject.getDescriptor());
        } else {
            withEnd.startNamedEvent(this, null);
        }
        return withEnd;
    }

    public ProbeEvent openEventFromState(ControlObject controlObject) {
        // Same as openEventForObject but with a caller-supplied ControlObject and no lookup; the
        // argument must be non-null since its descriptor is read.
        PrimaryProbeEvent withEnd = newEventOfType(2);
        withEnd.setControlObject(controlObject);
        withEnd.startEvent(this, controlObject.getDescriptor());
        return withEnd;
    }

    public ProbeEvent closeNamedEventFor(ProbeThreadManager tm, String className, Object source) {
        return newEvent(tm, 2, source).startNamedEvent(this, className);
    }

    public ProbeEvent customNamedEvent(ProbeThreadManager tm, String className, int eventKind, Object source) {
        // e.g. eventKind 2 gives kind 12, and the lookup passes neither the open nor the close
        // flag.
        return newEvent(tm, 10 + eventKind, source).startNamedEvent(this, className);
    }

    public ProbeEvent createCloseEvent(String className, Object source) {
        return closeNamedEventFor(null, className, source);
    }

    public ProbeEvent createCustomEvent(String className, int eventKind, Object source) {
        return customNamedEvent(null, className, eventKind, source);
    }

    public void closeEventForObject(ProbeThreadManager tm, Object source) {
        // The lookup never creates, so state 3 is set only on an existing ControlObject; otherwise
        // nothing happens.
        ControlObject controlObject = lookupStructure(tm, source, false, false, false);
        if (controlObject != null) {
            controlObject.setState(3);
        }
    }

    public void startCustomState(Object source, int state) {
        startCustomStateFor(null, source, state);
    }

    public void startCustomStateFor(ProbeThreadManager tm, Object source, int state) {
        ControlObject controlObject = lookupStructure(tm, source, false, false, false);
        if (controlObject != null) {
            // Custom states use the same offset of 10, e.g. state 4 becomes 14.
            controlObject.setState(10 + state);
        }
    }

    public String getOpenEventDescription(Object source) {
        return describeOpenEvent(null, source);
    }

    public String describeOpenEvent(ProbeThreadManager tm, Object source) {
        if (source != null) {
            ControlObject controlObject = lookupStructure(tm, source, false, false, false);
            // Null results from a null source, a missing ControlObject or a null descriptor; the
            // lookup never creates a ControlObject here.
            if (controlObject != null && controlObject.getDescriptor() != null) {
                Object descriptor = controlObject.getDescriptor();
                return descriptor != null ? descriptor.toString() : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Object getOpenEventDescriptor(Object caller, int state, boolean create) {
        return getDescriptorFor(null, caller, state, create);
    }

    /**
     * Sets the state of the control object for the given object (custom state when
     * state > -1, otherwise state 3) and returns its descriptor.
     */
    public Object getDescriptorFor(ProbeThreadManager tm, Object caller, int state, boolean create) {
        // e.g. state 2 sets 12, while -1 or lower sets 3; a ControlObject is created only when
        // create is true.
        if (caller != null) {
            ControlObject controlObject = lookupStructure(tm, caller, false, false, create);
            if (controlObject != null) {
                controlObject.setState(state > -1 ? 10 + state : 3);
                return controlObject.getDescriptor();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void addEvent(ProbeEvent event) {
        addEventOfKind(event, 1);
    }

    /**
     * addEvent passes count 1; the event must be a PrimaryProbeEvent, as all events built in this
     * class are.
     */
    public void addEventOfKind(ProbeEvent event, int count) {
        recorder.addEventOfKind((PrimaryProbeEvent) event, count);
    }

    /**
     * Results are cached per thread, per class and per interface name, false as well as true, so
     * each combination is computed once per thread.
     */
    public boolean implementsInterface(Class clazz, String interfaceName) {
        Map map = (Map) interfaceCache.get();
        Map classMap = (Map) map.get(clazz);
        if (classMap == null) {
            classMap = new HashMap();
            map.put(clazz, classMap);
        }
        Boolean b = (Boolean) classMap.get(interfaceName);
        // On a miss the hierarchy walk runs and its answer is stored before being returned.
        if (b == null) {
            b = implementsInterfaceRecursive(clazz, interfaceName);
            classMap.put(interfaceName, b);
        }
        return b;
    }

    public boolean isTargetMethod(String probeMethodName, String probeSignature, String interceptedMethodName, String interceptedSignature) {
        // Exact string match on both name and signature; a null probeMethodName or probeSignature
        // throws NullPointerException.
        return probeMethodName.equals(interceptedMethodName) && probeSignature.equals(interceptedSignature);
    }

    public boolean isRecording() {
        return recorder.isProbeRecording();
    }

    private static Boolean implementsInterfaceRecursive(Class clazz, String interfaceName) {
        // Need to be able to handle both interfaces and classes
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class iface = interfaces[i];
            if (iface.getName().equals(interfaceName) || implementsInterfaceRecursive(iface, interfaceName)) {
                return Boolean.TRUE;
            }
        }

        Class supr = clazz.getSuperclass();
        if (supr == null) {
            return Boolean.FALSE;
        } else {
            return implementsInterfaceRecursive(supr, interfaceName);
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return probe instanceof InterceptorProbe
                ? ((InterceptorProbe) probe).getInterceptionMethods()
                : null;
    }

    public Map getMap() {
        return userData;
    }

    /**
     * Matching by object and tag is left entirely to the recorder.
     */
    public ControlObject findStructure(Object object, Object tag) {
        return recorder.findStructure(object, tag);
    }

    public void releaseStructure(Object object) {
        recorder.removeStructure(object);
    }

    public void recordPayload(BasePayloadInfo payloadInfo) {
        recorder.recordPayload(payloadInfo);
    }

    public boolean isRecordingEvents() {
        return recorder.isRecordingEvents();
    }

    /**
     * The public lookup always creates a missing ControlObject; the private five-argument form
     * lets the close, state and descriptor paths pass create false.
     */
    public ControlObject lookupStructure(ProbeThreadManager tm, Object object, boolean open, boolean close) {
        return lookupStructure(tm, object, open, close, true);
    }

    private ControlObject lookupStructure(ProbeThreadManager tm, Object object, boolean open, boolean close, boolean create) {
        return recorder.lookupStructureWith(tm, object, open, close, create);
    }

    public ToggleState getState() {
        return state;
    }
}
