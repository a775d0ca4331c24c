/*
 * Tracks JPA entity operations per thread and turns them into payloads and events. Each thread
 * gets its own ThreadContext through a ThreadLocal. startOperation creates an OperationPayload and
 * maps it from its target object, and recordPayload attaches nested payloads to whichever scope is
 * open. finishProbe, finishInterceptedCall and endCurrentCall close scopes and emit events. An
 * origin stack supplies where an operation came from, and per-collection item tracking lets one
 * flush spread its time across every affected entity.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class JpaProbe extends BaseProbe {
  /**
   * Operation codes used as event types and as positions in the customTypeNames array in
   * getMetaData, so that array's order must match these values.
   */
  public static final int QUERY = 0;
  public static final int SQL_QUERY = 1;
  public static final int CRITERIA = 2;
  public static final int FILTER = 3;
  public static final int GET = 4;
  public static final int REMOVE = 5;
  public static final int INSERT = 6;
  public static final int UPDATE = 7;
  public static final int COLLECTION_REMOVE = 8;
  public static final int COLLECTION_UPDATE = 9;
  /**
   * Static so OperationPayload can look up operation names without a probe reference; each
   * constructor overwrites it with that instance's metadata.
   */
  static MetaDataImpl staticMetaData;
  private ThreadLocal contextHolder = new ProbeContextLocal(this);
  private final boolean detailedTelemetry;
  public JpaProbe() {
    this(true);
  }

  public JpaProbe(boolean detailedTelemetry) {
    this.detailedTelemetry = detailedTelemetry;
    staticMetaData = metaData;
  }

  /**
   * Routes a nested payload to the innermost open container. An active EntityScope comes first,
   * then the intercepted entity operation, then the current call's operation if its nested timing
   * has not started. If none applies, the payload is dropped. Telemetry events are added only
   * while events are being recorded.
   */
  public void recordPayload(BasePayloadInfo payloadInfo, int operation) {
    if (payloadInfo.isInvalid()) {
      return;
    }
    ThreadContext threadContext = currentThreadContext();
    EntityScope scope = threadContext.payloadState;
    if (scope.active) {
      scope.addSecondaryPayload(new com.zendeno.agent.probe.payload.SecondaryPayloadInfo(payloadInfo));
      if (contextImpl.isRecordingEvents()) {
        scope.addTelemetryItem(new SecondaryProbeEvent(operation, payloadInfo));
      }
    } else {
      InterceptState eps = threadContext.entityState;
      if (eps.currentOperation != null) {
        eps.currentOperation.addSecondary(new com.zendeno.agent.probe.payload.SecondaryPayloadInfo(payloadInfo));
        if (contextImpl.isRecordingEvents()) {
          eps.currentOperation.addEntry(new SecondaryProbeEvent(operation, payloadInfo));
        }
      } else {
        CallState cs = threadContext.callState;
        // Payloads that arrive while the call's nested timing span runs are not attached here;
        // that span's time is subtracted from the call in endCurrentCall.
        if (cs.operation != null && !cs.timingStarted) {
          cs.operation.addSecondary(new com.zendeno.agent.probe.payload.SecondaryPayloadInfo(payloadInfo));
          if (contextImpl.isRecordingEvents()) {
            cs.operation.addEntry(new SecondaryProbeEvent(operation, payloadInfo));
          }
        }
      }
    }
  }

  @Override
  public ProbeMetaData getMetaData() {
    MetaDataImpl impl = (MetaDataImpl)ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
    impl.deferredOperations(true);
    impl.secondaryPayloads(true);
    if (detailedTelemetry) {
      impl.startTelemetryGroup("Entity Operation Count", true, "op", true);
      impl.addCountTelemetry("Entity Operations", new int[]{ REMOVE, INSERT, UPDATE }, "eo", false);
      impl.addCountTelemetry("Collection Operations", new int[]{ COLLECTION_REMOVE, COLLECTION_UPDATE }, "co", false);
    }
    impl.startTelemetryGroup("Query Count");
    // The query count covers GET, QUERY and CRITERIA, while the average duration covers only QUERY
    // and CRITERIA.
    impl.addCountTelemetry("Queries", new int[]{ GET, QUERY, CRITERIA }, "qu", true);
    impl.startTelemetryGroup("Query Duration");
    impl.addAverageDurationTelemetry("Average Query Duration", new int[]{ QUERY, CRITERIA }, "ad", true);
    impl.customTypeNames(new String[]{ "Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update" });
    impl.formatPayloadOperation(true);
    return impl;
  }

  /**
   * Only the outermost call opens the scope. Its targets are the items tracked for this object,
   * removed from collectionItems so the next operation starts fresh. A missing entry gives null
   * targets, and finishProbe then splits nothing.
   */
  void beginOperation(ThreadContext threadContext, Object object, boolean deferred) {
    EntityScope eps = threadContext.payloadState;
    if (eps.depth == 0) {
      Map collectionItemMap = (Map)threadContext.collectionItems.remove(object);
      eps.begin(contextImpl, collectionItemMap != null ? collectionItemMap.values() : null, deferred);
    } else {
      // nested operation, only the depth is tracked
      eps.depth++;
    }
  }

  void forgetEntity(Object obj) {
    ThreadContext threadContext = currentThreadContext();
    threadContext.collectionItems.remove(obj);
  }

  /**
   * A null item stands for the entity of the current intercepted call. Setting flushed keeps
   * finishInterceptedCall from emitting that operation itself. Items are keyed by identity, so
   * equal but distinct entities stay apart and the same one is stored once.
   */
  void trackCollectionItem(ThreadContext threadContext, Object collection, Object item) {
    InterceptState eps = threadContext.entityState;
    if (item == null) {
      item = eps.entity;
    }
    eps.flushed = true;
    if (item != null) {
      Map itemMap = threadContext.collectionItems;
      Map items = (Map)itemMap.get(collection);
      if (items == null) {
        items = new IdentityHashMap();
        itemMap.put(collection, items);
      }
      items.put(item, item);
    }
  }

  void decrementDepth(ThreadContext threadContext) {
    EntityScope eps = threadContext.payloadState;
    if (eps.depth > 0) {
      eps.depth--;
    }
  }

  /**
   * Closes one level of the entity scope; only at depth 0 does it spread the scope's time,
   * secondary payloads and telemetry across the tracked targets. Each target's operation is
   * removed from operationByObject, and for targets other than the current entity a clone with its
   * share is emitted. The current operation then gets the rest: with 4 targets including the
   * entity it gets 3/4, otherwise the whole scope time.
   */
  void finishProbe(ThreadContext threadContext) {
    try {
      EntityScope eps = threadContext.payloadState;
      if (eps.depth > 0) {
        eps.depth--;
      }
      if (eps.depth == 0) {
        InterceptState eas = threadContext.entityState;
        Object targetEntity = eas.entity;
        if (eps.operationTargets != null && eps.operationTargets.size() > 0) {
          eps.calculateTime(contextImpl);
          Collection secondaries = copySecondaryPayloads(eps);
          Collection telemetry = contextImpl.isRecordingEvents() ? divideTelemetryTime(eps) : null;
          boolean targetSeen = false;
          // the scope's time is split evenly among all affected targets
          for (Object element: eps.operationTargets) {
            boolean isEntity = element == targetEntity;
            if (!targetSeen) {
              targetSeen = isEntity;
              eas.flushed = false;
            }
            OperationPayload payload = (OperationPayload)threadContext.operationByObject.remove(element);
            if (payload != null && contextImpl.isRecording()) {
              payload.addAllSecondaries(secondaries);
              // Every target receives the same per-target secondaries and the same telemetry
              // collection, whose durations divideTelemetryTime has already divided.
              payload.addAllExtras(telemetry);
              if (!isEntity) {
                payload.addTime(eps, 1.0 / eps.operationTargets.size());
                emitOperationEvent((OperationPayload)payload.clone());
              }
            }
          }

          BasePayloadInfo currentOperation = eas.currentOperation;
          if (currentOperation != null) {
            double timePart = 1;
            if (targetSeen) {
              timePart = (1.0 / eps.operationTargets.size()) * (eps.operationTargets.size() - 1);
            }
            currentOperation.addTime(eps, timePart);
          }
        }
      }
    } catch (Throwable t) {
      // Any Throwable goes to ProbeHandler.handleThrowable instead of propagating.
      ProbeHandler.handleThrowable(t);
    }
  }

  /**
   * Builds the event from the payload's operation code and, when recording, attaches the collected
   * telemetry as secondary events. The extras are then cleared so they are not attached again, and
   * both the event and the payload are recorded.
   */
  void emitOperationEvent(OperationPayload operationPayload) {
    BaseProbeEvent event = (BaseProbeEvent)contextImpl.createCustomEvent(operationPayload, operationPayload.operation, null);
    if (contextImpl.isRecordingEvents() && operationPayload.getExtras() != null) {
      event.withSecondaryEvents((SecondaryProbeEvent[])operationPayload.getExtras().toArray(new SecondaryProbeEvent[operationPayload.getExtras().size()]));
    }
    operationPayload.clearExtras();
    event.withDescriptor(contextImpl, operationPayload.getDescriptionSuffix());
    contextImpl.addEvent(event);
    contextImpl.addPayloadInfo(operationPayload);
  }

  /**
   * Divides each telemetry event's duration in place by the target count; with 3 targets, a
   * duration of 90 becomes 30.
   */
  Collection divideTelemetryTime(EntityScope eps) {
    Collection telemetry = eps.getTelemetryItems();
    if (telemetry != null) {
      for (SecondaryProbeEvent event: (Collection<SecondaryProbeEvent>)telemetry) {
        event.setDuration(event.getDuration() / eps.operationTargets.size());
      }
    }
    return telemetry;
  }

  /**
   * Makes per-target copies of each secondary payload carrying 1/n of its time and count, and
   * leaves the scope's own list as it was. With 4 targets, a payload counted 4 times becomes 1.
   */
  Collection copySecondaryPayloads(EntityScope eps) {
    Collection payloadList = eps.getSecondaryPayloads();
    if (payloadList != null) {
      ArrayList tmp = new ArrayList(payloadList.size());
      for (BasePayloadInfo element: (Collection<BasePayloadInfo>)payloadList) {
        BasePayloadInfo secondary = new com.zendeno.agent.probe.payload.SecondaryPayloadInfo(element);
        secondary.discardTime();
        secondary.addTime(element, 1.0 / eps.operationTargets.size());
        secondary.setCount(secondary.getCount() / eps.operationTargets.size());
        tmp.add(secondary);
      }
      payloadList = tmp;
    }
    return payloadList;
  }

  /**
   * Emits the call's operation only while recording, and only when the call is no longer active or
   * a flush is pending. The nested timing span is subtracted first so the call's time excludes it.
   * The state is reset in every case.
   */
  void endCurrentCall() {
    ThreadContext threadContext = currentThreadContext();
    CallState cs = threadContext.callState;
    if (contextImpl.isRecording() && cs.operation != null && (!cs.active || cs.pendingFlush)) {
      cs.operation.calculateTime(contextImpl);
      if (cs.timing != null) {
        cs.operation.substractTime(cs.timing);
      }
      emitOperationEvent(cs.operation);
    }
    cs.reset();
  }

  void clearCurrentCall() {
    ThreadContext threadContext = currentThreadContext();
    CallState cs = threadContext.callState;
    cs.reset();
  }

  ThreadContext currentThreadContext() {
    return (ThreadContext)contextHolder.get();
  }

  /**
   * Closes the intercepted entity operation. If nothing flushed it, the operation is emitted here,
   * its entity mapping is dropped, and the method returns false; a flushed operation is left for
   * finishProbe and the method returns true. The entity and operation are cleared either way.
   */
  boolean finishInterceptedCall(ThreadContext threadContext) {
    boolean missingPostCall = false;
    InterceptState eas = threadContext.entityState;
    if (eas.currentOperation != null) {
      eas.currentOperation.calculateTime(contextImpl);
      if (!eas.flushed) {
        if (contextImpl.isRecording()) {
          emitOperationEvent(eas.currentOperation);
        }
        if (eas.entity != null) {
          threadContext.operationByObject.remove(eas.entity);
        }
        missingPostCall = true;
      }
    }
    eas.entity = null;
    eas.currentOperation = null;
    return !missingPostCall;
  }

  ThreadContext resetCurrentContext() {
    ThreadContext threadContext = currentThreadContext();
    InterceptState eas = threadContext.entityState;
    if (eas.entity != null) {
      threadContext.operationByObject.remove(eas.entity);
    }
    eas.entity = null;
    eas.currentOperation = null;
    return threadContext;
  }

  PayloadOrigin currentOrigin(ThreadContext threadContext) {
    PayloadOrigin origin = peekOrigin(threadContext);
    if (origin == null) {
      origin = ProbeHandler.getOrigin(contextImpl);
    }
    return origin;
  }

  /**
   * A NamedOrigin is used directly and gives the label; any other origin object is looked up in
   * originByObject and labelled by its class name. If no origin is found, nothing is created. The
   * payload becomes the current operation only when setCurrent is set, and it is mapped from the
   * object for later lookup.
   */
  void startOperation(ThreadContext threadContext, Object object, Object origin, int operation, boolean setCurrent, boolean deferred) {
    PayloadOrigin payloadOrigin = null;
    if (origin instanceof NamedOrigin) {
      payloadOrigin = (NamedOrigin)origin;
    } else if (origin != null) {
      payloadOrigin = (PayloadOrigin)threadContext.originByObject.get(origin);
    }
    if (payloadOrigin != null) {
      String label = payloadOrigin instanceof NamedOrigin ? ((NamedOrigin)payloadOrigin).label : origin.getClass().getName();
      OperationPayload operationPayload = new OperationPayload(contextImpl, label, operation, payloadOrigin);
      if (deferred) {
        operationPayload.setDeferred();
      }
      ProbeHandler.initTime(contextImpl, operationPayload);
      if (setCurrent) {
        threadContext.entityState.set(null, operationPayload);
      }
      if (object != null) {
        threadContext.operationByObject.put(object, operationPayload);
      }
    }
  }

  /**
   * Pushes exactly one entry per call, possibly null, so each popOrigin removes the entry its
   * matching push added. Objects with no known origin inherit the one on top of the stack.
   */
  void pushOrigin(ThreadContext threadContext, Object origin) {
    ObjectStack originStack = threadContext.originStack;
    if (origin instanceof PayloadOrigin) {
      originStack.push(origin);
    } else {
      PayloadOrigin payloadOrigin = (PayloadOrigin)threadContext.originByObject.get(origin);
      if (payloadOrigin == null && !originStack.isEmpty()) {
        payloadOrigin = (PayloadOrigin)originStack.peek();
      }
      originStack.push(payloadOrigin);
    }
  }

  void popOrigin() {
    ThreadContext threadContext = currentThreadContext();
    ObjectStack originStack = threadContext.originStack;
    if (!originStack.isEmpty()) {
      originStack.pop();
    }
  }

  public PayloadOrigin peekOrigin(ThreadContext threadContext) {
    ObjectStack originStack = threadContext.originStack;
    if (!originStack.isEmpty()) {
      return (PayloadOrigin)originStack.peek();
    }
    return null;
  }

  /**
   * Starts the nested span only while recording; stopCallTiming always clears timingStarted, even
   * if recording stopped in between.
   */
  public void startCallTiming() {
    if (contextImpl.isRecording()) {
      ThreadContext threadContext = currentThreadContext();
      CallState cs = threadContext.callState;
      cs.startTiming(contextImpl);
    }
  }

  public void stopCallTiming() {
    ThreadContext threadContext = currentThreadContext();
    CallState callState = threadContext.callState;
    callState.stopTiming(contextImpl);
  }
}
