/*
 * Instruments Hibernate 4 internals for the JPA probe: getPrimaryMethods and getSecondaryMethods
 * list the classes, methods and JVM descriptors to intercept, and the public callbacks react to
 * those calls using per-thread state from getThreadContext. Batched writes follow a fixed order:
 * beginPerformExecution marks the thread's payload scope active and deferred, executeBatch
 * callbacks inside that window begin, finish or unwind an operation on the shared JpaProbe, and
 * endPerformExecution clears the scope. Load-plan entity loads get a GET operation named from the
 * loader's entityName field, closed by endLoadPlan or dropped by failLoadPlan. Reflected fields
 * are resolved lazily and stored on the thread's HibernateProbeState.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflection.ContextualBase;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.security.PrivilegedActionException;

/**
 * Targets the Hibernate 4 package layout, such as org/hibernate/internal/SessionImpl; most names
 * are JVM internal names with slashes, matching the style of the descriptor strings in the
 * definitions.
 */
public class Hibernate4Probe extends HibernateProbe
{
    /**
     * Batch class whose addToBatch and performExecution are both hooked; recordAddToBatch reads
     * its currentStatement field.
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";

    /**
     * Serves both as the hooked method name and as that definition's label, so the two cannot
     * drift apart.
     */
    static final String PERFORM_EXECUTION = "performExecution";

    /**
     * Ends with a slash so that appending a simple name such as PersistentSet yields a full
     * internal class name.
     */
    static final String COLLECTION_PACKAGE = "org/hibernate/collection/internal/";

    /**
     * Target of seven addAction overloads, one per action type, in the secondary list.
     */
    static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";

    static final String PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";

    /**
     * QueryImpl and SQLQueryImpl each hook scroll, list, iterate and executeUpdate, but under
     * different labels: query_0 and query_1.
     */
    static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";

    /**
     * Only scroll and list are hooked for criteria; there is no iterate or executeUpdate entry for
     * it.
     */
    static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";

    static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";

    /**
     * Hooked for list and iterate only, under the label query_3.
     */
    static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";

    /**
     * Only autoFlushIfRequired is hooked on the session, with its own flag value and the label
     * autoFlush.
     */
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";

    /**
     * Passes the shared JpaProbe and the primaryOnly switch unchanged to HibernateProbe.
     */
    public Hibernate4Probe(JpaProbe probe, boolean primaryOnly)
    {
        super(probe, primaryOnly);
    }

    /**
     * Begins an operation only while recording and only inside a performExecution window, where
     * payloadState is both active and deferred; executeBatch calls outside that window leave the
     * probe untouched. The statement object is handed to beginOperation.
     */
    public void beginExecuteBatch(Class declaring, Object statement)
    {
        if (contextImpl.isRecording())
        {
            ThreadContext ctx = getThreadContext();
            EntityScope payloadState = ctx.payloadState;
            if (payloadState.active && payloadState.deferred)
            {
                probe.beginOperation(ctx, statement, true);
            }
        }
    }

    /**
     * Closes the operation begun by beginExecuteBatch. No isRecording check is made here; the
     * active and deferred flags gate it instead, and those are set only by beginPerformExecution,
     * and only while recording.
     */
    public void endExecuteBatch(Class declaring)
    {
        ThreadContext ctx = getThreadContext();
        EntityScope payloadState = ctx.payloadState;
        if (payloadState.active && payloadState.deferred) probe.finishProbe(ctx);
    }

    /**
     * Failure path: instead of finishing the probe it only decrements the nesting depth, under the
     * same active and deferred guard as the normal end.
     */
    public void failExecuteBatch(Throwable throwable, Class declaring)
    {
        ThreadContext ctx = getThreadContext();
        EntityScope payloadState = ctx.payloadState;
        if (payloadState.active && payloadState.deferred) probe.decrementDepth(ctx);
    }

    /**
     * Reads the batch's currentStatement field and records that value as a collection item with a
     * null second argument.
     */
    @Override
    public void recordAddToBatch(Class declaring, Object batch)
    {
        if (contextImpl.isRecording())
        {
            ThreadContext ctx = getThreadContext();
            HibernateProbeState state = getState(ctx);
            // The resolved field is written back into state so later calls can pass it in again
            // instead of starting from scratch.
            state.currentStatementField = state.resolveField(state.currentStatementField, declaring, "currentStatement");

            // The value is read from the batch instance passed in, not from the declaring class.
            Object value = state.getFieldValue(state.currentStatementField, batch);
            probe.trackCollectionItem(ctx, value, null);
        }
    }

    /**
     * Opens the batching window: reset(true, true) puts the payload scope into the active and
     * deferred state that the executeBatch callbacks test for. Nothing changes when not recording.
     */
    public void beginPerformExecution(Class declaring, Object batch) throws PrivilegedActionException, IllegalAccessException
    {
        if (contextImpl.isRecording())
        {
            ThreadContext ctx = getThreadContext();
            ctx.payloadState.reset(true, true);
        }
    }

    /**
     * Clears the scope whether or not recording is on, so a window opened before recording stopped
     * is still closed and later executeBatch calls outside performExecution are ignored.
     */
    public void endPerformExecution(Class declaring)
    {
        ThreadContext ctx = getThreadContext();
        EntityScope payloadState = ctx.payloadState;
        payloadState.reset(false, false);
    }

    /**
     * Creates an operation only when the thread's call state has none yet, so a call already in
     * progress keeps its own operation and this load adds nothing.
     */
    public void captureEntityName(Class declaring, Object loader) throws PrivilegedActionException
    {
        if (contextImpl.isRecording())
        {
            ThreadContext ctx = getThreadContext();
            CallState callState = ctx.callState;
            if (callState.operation == null)
            {
                HibernateProbeState hibernateProbeState = getState(ctx);
                // The field is looked up the first time it is needed: while entityNameField still
                // equals the unresolved sentinel, it is found on the loader's
                // AbstractLoadPlanBasedEntityLoader class and stored for later loads.
                if (hibernateProbeState.entityNameField == ContextualBase.unresolvedField)
                {
                    hibernateProbeState.entityNameField = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(loader,
                            "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"), "entityName").field;
                }
                // The entity name is read from the loader instance and becomes the new operation's
                // name, tagged as JpaProbe.GET.
                String entityName = (String) hibernateProbeState.getFieldValue(hibernateProbeState.entityNameField, loader);
                callState.operation = new OperationPayload(contextImpl, entityName, JpaProbe.GET, null);
            }
        }
    }

    /**
     * Normal exit from the load-plan load ends the current call; unlike captureEntityName there is
     * no isRecording check.
     */
    public void endLoadPlan(Class declaring)
    {
        probe.endCurrentCall();
    }

    /**
     * Exception exit uses clearCurrentCall instead of endCurrentCall.
     */
    public void failLoadPlan(Throwable throwable, Class declaring)
    {
        probe.clearCurrentCall();
    }

    /**
     * Primary list: query execution entry points on the query, criteria, SQL query and collection
     * filter classes, plus the session auto-flush.
     */
    @Override
    public InterceptionMethod[] getPrimaryMethods()
    {
        // Several methods share one label, for example all four QueryImpl methods carry query_0.
        InterceptionMethod[] interceptionMethods =
        {
            new InterceptionDefinition(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).setLabel("query_0"),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).setLabel("query_0"),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).setLabel("query_0"),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).setLabel("query_0"),

            new InterceptionDefinition(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).setLabel("criteria"),
            new InterceptionDefinition(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 256).setLabel("criteria"),

            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).setLabel("query_1"),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).setLabel("query_1"),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).setLabel("query_1"),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).setLabel("query_1"),

            new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256).setLabel("query_3"),
            new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).setLabel("query_3"),

            new InterceptionDefinition(SESSION_IMPL_CLASS, "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640).setLabel("autoFlush")
        };
        return interceptionMethods;
    }

    /**
     * Secondary list: the write path (cascade, batching and java.sql.Statement executeBatch),
     * action execution and queueing, flush and save-or-update listeners, collection registration
     * and mutation, and entity loading, including the AbstractLoadPlanBasedEntityLoader.load whose
     * entityName captureEntityName reads.
     */
    @Override
    public InterceptionMethod[] getSecondaryMethods()
    {
        // setEnterParameterIndices picks arguments by zero-based position: add(Object) uses 0
        // while add(int, Object) uses 1, so the element is taken rather than the index;
        // PersistentMap.put passes 0 and 1 for key and value. TwoPhaseLoad.initializeEntity and
        // addCollection each appear twice with different descriptors, so both overloads are
        // matched under one label.
        InterceptionMethod[] interceptionMethods =
        {
            // Session save methods
            new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384).setLabel("cascade").setEnterParameterIndices(1),
            new InterceptionDefinition(BATCHING_BATCH_CLASS, "addToBatch", "()V", 6144).setLabel("addToBatch"),
            new InterceptionDefinition(BATCHING_BATCH_CLASS, PERFORM_EXECUTION, "()V", 16384).setLabel(PERFORM_EXECUTION),
            new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 8512).setLabel("execBatch"),

            //Action classes
            new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 0).setLabel("execute"),
            new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 0).setLabel("execute"),

            //Action queue
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144).setLabel("addAction").setEnterParameterIndices(0),

            //Event listeners
            new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384).setLabel("onFlushEntity").setEnterParameterIndices(0),
            new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384).setLabel("flushEverything"),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144).setLabel("entityIs").setEnterParameterIndices(0),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144).setLabel("entityIs").setEnterParameterIndices(0),

            //StatefulPersistenceContext
            new InterceptionDefinition(PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),
            new InterceptionDefinition(PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),

            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144).setLabel("initializeEntity").setEnterParameterIndices(0),

            new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).setLabel("load"),

            // PersistentSet
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(0),

            // PersistentMap
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).setLabel("mapPut").setEnterParameterIndices(0, 1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144).setLabel("mapPutAll").setEnterParameterIndices(0),

            // PersistentList
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),

            // PersistentBag
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),

            // PersistentIdentifierBag
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144).setLabel("collectionAdd").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(0),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144).setLabel("collectionAddAll").setEnterParameterIndices(1),
            new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).setLabel("collectionAdd").setEnterParameterIndices(1),

            // Loading via load plans
            new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).setLabel("loadPlan"),

            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144).setLabel("initializeEntity").setEnterParameterIndices(0),
        };
        return interceptionMethods;
    }

    /**
     * Dotted name of the Hibernate 4 save-or-update event type, supplied to the base class.
     */
    @Override
    protected String saveOrUpdateEventClass()
    {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    /**
     * Package prefix with a trailing dot, the same package as the action classes hooked in the
     * secondary list, so a simple class name can be appended directly.
     */
    @Override
    protected String actionPackage()
    {
        return "org.hibernate.action.internal.";
    }

    /**
     * Returns the Hibernate state held on the given ThreadContext; recordAddToBatch and
     * captureEntityName store resolved fields on it.
     */
    protected HibernateProbeState getState(ThreadContext ctx)
    {
        return ctx.getHibernateState();
    }

    /**
     * Builds no new object: it hands back the same instance getState returns, so the base class
     * and this subclass share one state object per context.
     */
    @Override
    protected ProbeStateBase newState(ThreadContext ctx)
    {
        return getState(ctx);
    }


}
