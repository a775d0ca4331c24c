/*
 * Base for interceptor probes. It adds a tracking switch, stdout dumps for enter, exit and
 * exception exit, and empty interception callbacks for subclasses to override. It also holds the
 * shared payload recording path. recordPayload looks up an event type for the payload's
 * description, computes the payload's time, and stores it either as an annotated payload or a
 * plain recorded one. When a type is known, it also creates and adds a custom event. Creation info
 * comes from an OpenEventCreatorImpl that wraps this probe and uses getUnrecordedCreationText.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.collect.CreationInfoResolver;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.util.Arrays;

public abstract class AbstractInterceptorProbe extends BaseProbe implements InterceptorProbe {
    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";
    public static final Class[] CLASSES_NO_PARAMETERS = new Class[0];
    public static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];
    /**
     * Off by default; even when switched on it only counts through isTracking, which also needs
     * the probe enabled and the recorder recording.
     */
    protected boolean tracking = false;

    public AbstractInterceptorProbe tracking(boolean tracking) {
        this.tracking = tracking;
        return this;
    }

    protected boolean isTracking() {
        // Short-circuits in order; only when enabled and tracking are both true is the recorder
        // consulted, and getInterceptorRecorder yields null when no context has been set.
        return enabled && tracking && getInterceptorRecorder().isRecording();
    }

    protected void debugEnter(String declaringClass, String methodName, String methodSignature, Object object, Object[] parameters) {
        System.out.println("annotation enter with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String declaringClass, String methodName, String methodSignature, Object returnValue) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  return value " + returnValue);
        System.out.println();
    }

    protected void debugExceptionExit(String declaringClass, String methodName, String methodSignature, Throwable throwable) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  throwable " + throwable);
        System.out.println();
    }

    public void interceptionEnter(InterceptorContext context, Object object, Class declaringClass, String className, String methodName, String methodSignature, Object[] parameters) throws Throwable {
    }

    public void interceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Object returnValue) throws Throwable {
    }

    public void interceptionExceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Throwable throwable) throws Throwable {
    }

    public void recordPayload(ProbeThreadManager manager, BasePayloadInfo info) {
        // A default type of -1 means a payload whose description has no configured type is stored
        // but produces no event.
        this.recordPayload(manager, info, -1);
    }

    /**
     * Hook deciding between addPayload and plain recordPayload for a resolved type; this default
     * sends every payload to addPayload.
     */
    protected boolean isAnnotatePayload(int type) {
        return true;
    }

    protected void recordPayload(ProbeThreadManager manager, BasePayloadInfo info, int defaultType) {
        if(info != null) {
            boolean usedDefaultType = false;
            int type = this.metaData.getType(info.getDescription());
            // The metadata has no type for this description, so the caller's default is used; the
            // flag keeps the descriptor step below from stripping an operation-name prefix that
            // belongs to no matched type.
            if(type == -1) {
                type = defaultType;
                usedDefaultType = true;
            }

            // Time is computed before the payload is handed to the context, so both storage paths
            // receive a timed payload.
            info.calculateTime(this.contextImpl);
            if(this.isAnnotatePayload(type)) {
                this.contextImpl.addPayload(manager, info);
            } else {
                this.contextImpl.recordPayload(info);
            }

            // Only a real type, from metadata or a non-negative default, produces an event.
            if(type > -1) {
                BaseProbeEvent event = (BaseProbeEvent) this.contextImpl.customEvent(manager, info, type, null);
                if(this.contextImpl.isRecordingEvents() && this.metaData.isFormatPayloadOperation() && !usedDefaultType) {
                    // Strips the type's operation name from the front of the description, e.g. a
                    // description "query users" with operation name "query " gives the descriptor
                    // "users".
                    event.withDescriptor(this.contextImpl, info.getDescription().substring(this.metaData.getOperationName(type).length()));
                }

                this.contextImpl.addEvent(event);
            }

        }
    }

    /**
     * Read by ProbeCallState.exit to decide whether the payload is cleared when the outermost call
     * returns.
     */
    protected boolean isResetPayload() {
        return true;
    }

    /**
     * A new resolver is returned on each call; it reads the probe's context only when it is used.
     */
    public CreationInfoResolver getOpenEventCreator() {
        return new OpenEventCreatorImpl(this);
    }

    /**
     * Text for objects whose creation was not recorded; subclasses can override it to give a
     * per-object description.
     */
    public String getUnrecordedCreationText(Object object) {
        return NO_CREATION_INFO_AVAILABLE;
    }
}
