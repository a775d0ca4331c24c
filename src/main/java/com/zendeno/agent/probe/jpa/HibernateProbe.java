/*
 * Records the work done by Hibernate sessions (queries, criteria, loads, entity and collection
 * actions, batches and flushes) through hooks that run around intercepted Hibernate methods. Each
 * hook works on the calling thread's ThreadContext: query, criteria and load hooks fill
 * callState.operation if it is empty, and the matching end or fail hook hands off to the probe.
 * Registration hooks map loaded entities, proxies and collection members to a PayloadOrigin in
 * originByObject. Action hooks build deferred OperationPayloads, keyed by action in
 * operationByObject, whose origin is read back from that map. Reflective fields and methods are
 * looked up once and cached on ProbeStateBase, and getPrimaryMethods and getSecondaryMethods list
 * the intercepted methods by owner, name and JVM descriptor.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflection.ContextualBase;
import com.zendeno.agent.util.reflection.FieldWrapper;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.security.PrivilegedActionException;
import java.util.Collection;
import java.util.Map;

public class HibernateProbe extends AbstractJpaInterceptor {

    /**
     * Method names used when building interception definitions. Some of them are reused in
     * getPrimaryMethods and getSecondaryMethods; the others are literal names written inline
     * there.
     */
    protected static final String executeMethod = "execute";
    protected static final String addToBatchMethod = "addToBatch";
    protected static final String doExecuteBatchMethod = "doExecuteBatch";
    protected static final String addActionMethod = "addAction";
    protected static final String addCollectionMethod = "addCollection";
    protected static final String entityIsMethod = "entityIs";
    protected static final String flushEverythingMethod = "flushEverythingToExecutions";
    protected static final String autoFlushMethod = "autoFlushIfRequired";
    protected static final String loadMethod = "load";
    protected static final String findMethod = "find";
    protected static final String iterateMethod = "iterate";
    protected static final String filterMethod = "filter";
    protected static final String cascadeMethod = "cascade";
    protected static final String onFlushEntityMethod = "onFlushEntity";

    /**
     * Owner classes in JVM internal form, with slashes instead of dots. This is the same form used
     * in the descriptors passed to InterceptionDefinition. collectionPackagePrefix ends in a slash
     * so that a simple class name such as "PersistentSet" can be appended directly.
     */
    protected static final String batchingBatcherClassName = "org/hibernate/jdbc/BatchingBatcher";
    protected static final String actionQueueClassName = "org/hibernate/engine/ActionQueue";
    protected static final String statefulPersistenceContextClassName = "org/hibernate/engine/StatefulPersistenceContext";
    protected static final String collectionPackagePrefix = "org/hibernate/collection/";
    protected static final String queryImplClassName = "org/hibernate/impl/QueryImpl";
    protected static final String criteriaImplClassName = "org/hibernate/impl/CriteriaImpl";
    protected static final String sqlQueryImplClassName = "org/hibernate/impl/SQLQueryImpl";
    protected static final String collectionFilterImplClassName = "org/hibernate/impl/CollectionFilterImpl";
    protected static final String sessionImplClassName = "org/hibernate/impl/SessionImpl";

    /**
     * Both arguments go straight to AbstractJpaInterceptor, and this class adds no state of its
     * own.
     */
    public HibernateProbe(JpaProbe p_probe, boolean p_primaryOnly) {
        super(p_probe, p_primaryOnly);
    }

    /**
     * Call timing starts only while recording. endAutoFlush stops timing without checking, so it
     * still runs if recording was switched off between entry and exit.
     */
    public void beginAutoFlush(Class p_declaring, Object q_session) {
        if (contextImpl.isRecording()) {
            probe.startCallTiming();
        }
    }

    public void endAutoFlush(Class p_declaring) {
        probe.stopCallTiming();
    }

    /**
     * Only the first query entered on a thread sets the operation. Nested calls that arrive while
     * callState.operation is non-null keep the outer operation. The query text p_query arrives as
     * a parameter: in the definitions, classic SessionImpl find and iterate pass argument 0, and
     * filter passes argument 1.
     */
    public void startQuery(int p_op, Class p_declaring, Object q_session, String p_query) {
        if (contextImpl.isRecording()) {
            CallState callState = getThreadContext().callState;
            if (callState.operation == null) {
                callState.operation = new OperationPayload(contextImpl, p_query, p_op, null);
            }
        }
    }

    /**
     * The end and fail hooks do not check isRecording. On success the probe is told to end the
     * current call; on failure it is told to clear it instead.
     */
    public void endQuery(int p_op, Class p_declaring) {
        probe.endCurrentCall();
    }

    public void failQuery(int p_op, Throwable p_throwable, Class p_declaring) {
        probe.clearCurrentCall();
    }

    /**
     * Unlike registerEntityEntry, this hook stores the origin whether or not recording is active.
     * A later put for the same entity replaces the earlier origin.
     */
    public void registerEntity(Class p_declaring, Object q_batch, Object p_entity) {
        ThreadContext context = getThreadContext();
        context.originByObject.put(p_entity, probe.currentOrigin(context));
    }

    /**
     * Records a single-entity load as a GET operation named after the loader's entityName field.
     * The field is found reflectively the first time (see resolveLoaderName) and read on every
     * call. Nothing happens if an outer operation is already set.
     */
    public void recordLoad(Class p_declaring, Object q_loader) throws PrivilegedActionException {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            CallState callState = context.callState;
            if (callState.operation == null) {
                ProbeStateBase probeState = context.getProbeState();
                resolveLoaderName(probeState, q_loader);
                String entityName = (String) probeState.getFieldValue(probeState.loaderEntityNameField, q_loader);
                callState.operation = new OperationPayload(contextImpl, entityName, JpaProbe.GET, null);
            }
        }
    }

    public void endLoad(Class p_declaring) {
        probe.endCurrentCall();
    }

    public void failLoad(Throwable p_throwable, Class p_declaring) {
        probe.clearCurrentCall();
    }

    /**
     * Uses the criteria's toString output as the operation text, unless it has the bare
     * "CriteriaImpl(...)" shape.
     */
    public void recordCriteria(Class p_declaring, Object q_criteria) throws PrivilegedActionException {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            CallState callState = context.callState;
            if (callState.operation == null) {
                String criteria = q_criteria.toString();
                // When toString has that shape, the text is rendered again through the probe
                // state's criteriaRenderer. The wrapper is stripped only if the rendered text also
                // has the shape. Output of any other shape is used exactly as returned.
                if (criteria != null && criteria.startsWith("CriteriaImpl(") && criteria.endsWith(")")) {
                    criteria = context.getProbeState().criteriaRenderer.render(q_criteria);
                    if (criteria != null && criteria.startsWith("CriteriaImpl(") && criteria.endsWith(")")) {
                        // Removes the wrapper. For "CriteriaImpl(Foo)" (17 characters) the prefix
                        // is 13 characters, so substring(13, 16) gives "Foo".
                        criteria = criteria.substring("CriteriaImpl(".length(), criteria.length() - 1);
                    }
                }
                callState.operation = new OperationPayload(contextImpl, criteria, JpaProbe.CRITERIA, null);
            }
        }
    }

    public void endCriteria(Class p_declaring) {
        probe.endCurrentCall();
    }

    public void failCriteria(Throwable p_throwable, Class p_declaring) {
        probe.clearCurrentCall();
    }

    /**
     * Sets entityState.pending, which makes registerLoadedEntity skip its work until
     * resumeTracking clears the flag. The flag is a plain boolean, not a counter, so nested
     * suspend calls are cleared by the first resume.
     */
    public void suspendTracking(Class p_declaring, Object q_listener) throws PrivilegedActionException {
        ThreadContext context = getThreadContext();
        context.entityState.pending = true;
    }

    public void resumeTracking(Class p_declaring) {
        ThreadContext context = getThreadContext();
        context.entityState.pending = false;
    }

    /**
     * Maps an entity that has just been loaded to the origin current on this thread.
     * createPayloadInfo can later find it when an action for that entity is built.
     */
    public void registerEntityEntry(Class p_declaring, Object q_loadable, Object q_loadedEntity) {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            context.originByObject.put(q_loadedEntity, probe.currentOrigin(context));
        }
    }

    /**
     * Every element of the loaded collection gets the same origin object. Duplicate elements
     * simply overwrite their entry with that same origin, and an empty collection adds nothing.
     */
    public void registerCollection(Class p_declaring, Object q_collection, Collection p_loadedCollection) {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            PayloadOrigin origin = probe.currentOrigin(context);
            for (Object loadedEntity : p_loadedCollection) {
                context.originByObject.put(loadedEntity, origin);
            }
        }
    }

    /**
     * Maps both the real entity and its proxy to one origin, so a later lookup finds it whichever
     * of the two objects an action holds.
     */
    public void registerEntityPair(Class p_declaring, Object q_loadable, Object p_loadedEntity, Object p_proxy) {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            PayloadOrigin origin = probe.currentOrigin(context);
            context.originByObject.put(p_loadedEntity, origin);
            context.originByObject.put(p_proxy, origin);
        }
    }

    /**
     * Both the keys and the values of the loaded map are registered under the same origin. If a
     * key and a value are equal objects, they end up in a single entry.
     */
    public void registerMapEntries(Class p_declaring, Map q_map, Map p_loadedMap) {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            PayloadOrigin origin = probe.currentOrigin(context);
            Map originByObject = context.originByObject;
            for (Object o_entrySet : p_loadedMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o_entrySet;
                originByObject.put(entry.getKey(), origin);
                originByObject.put(entry.getValue(), origin);
            }
        }
    }

    /**
     * Reads the entity out of the save-or-update event through the cached entityField and maps it
     * to the current origin. This is skipped while suspendTracking has set pending. resolveFields
     * runs first so that entityField has been looked up before it is read.
     */
    public void registerLoadedEntity(Class p_declaring, Object q_listener, Object p_saveOrUpdateEvent) throws PrivilegedActionException {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            if (!context.entityState.pending) {
                ProbeStateBase probeState = context.getProbeState();
                resolveFields(probeState, p_saveOrUpdateEvent);
                Object loadedEntity = probeState.getFieldValue(probeState.entityField, p_saveOrUpdateEvent);
                context.originByObject.put(loadedEntity, probe.currentOrigin(context));
            }
        }
    }

    /**
     * Runs when an action is queued. The deferred payload is stored in operationByObject so that
     * recordPayload can reuse it when the action executes. The return value is not needed here.
     */
    public void trackEntityAction(Class p_declaring, Object q_actionQueue, Object p_hibernateAction) throws PrivilegedActionException, IllegalAccessException {
        if (contextImpl.isRecording()) {
            createPayloadInfo(getThreadContext(), p_hibernateAction);
        }
    }

    /**
     * Reuses the payload built when the action was queued. If none exists, for example because the
     * action was queued while recording was off, it builds one now. The result, after
     * ProbeHandler.initTime, is stored in entityState against the action.
     */
    public void recordPayload(Class p_declaring, Object q_hibernateAction) throws PrivilegedActionException, IllegalAccessException {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            BasePayloadInfo payloadInfo = (BasePayloadInfo) context.operationByObject.get(q_hibernateAction);
            if (payloadInfo == null) {
                payloadInfo = createPayloadInfo(context, q_hibernateAction);
            }

            getThreadContext().entityState.set(q_hibernateAction, (OperationPayload) ProbeHandler.initTime(contextImpl, payloadInfo));
        }
    }

    /**
     * Finishing and failing are not gated on isRecording. Failure resets the probe's current
     * context instead of finishing the intercepted call.
     */
    public void endPayload(Class p_declaring) {
        probe.finishInterceptedCall(getThreadContext());
    }

    public void failPayload(Throwable p_throwable, Class p_declaring) {
        probe.resetCurrentContext();
    }

    /**
     * Each addToBatch call adds the batcher as a collection item with a null value.
     * beginDoExecuteBatch later starts one operation for the whole batch.
     */
    public void recordAddToBatch(Class p_declaring, Object q_batcher) {
        if (contextImpl.isRecording()) {
            probe.trackCollectionItem(getThreadContext(), q_batcher, null);
        }
    }

    public void beginDoExecuteBatch(Class p_declaring, Object q_batcher) throws PrivilegedActionException, IllegalAccessException {
        if (contextImpl.isRecording()) {
            probe.beginOperation(getThreadContext(), q_batcher, false);
        }
    }

    /**
     * The payload state is reset after finishing the probe, and also on failure. The next batch
     * therefore starts from a clean payload state whether or not this one succeeded.
     */
    public void endDoExecuteBatch(Class p_declaring) {
        ThreadContext context = getThreadContext();
        probe.finishProbe(context);
        context.payloadState.reset(false, false);
    }

    public void failDoExecuteBatch(Throwable p_throwable, Class p_declaring) {
        getThreadContext().payloadState.reset(false, false);
    }

    /**
     * Reads the HQL text by invoking getQueryString, resolved against the org.hibernate.Query type
     * found from the query object. resolveMethod receives the cached method so the lookup can be
     * reused. p_op is passed through as the operation code. Nothing changes if an outer operation
     * is already recorded.
     */
    public void recordHqlQuery(int p_op, Class p_declaring, Object q_query) {
        if (contextImpl.isRecording()) {
            ThreadContext context = getThreadContext();
            CallState callState = context.callState;
            if (callState.operation == null) {
                ProbeStateBase probeState = context.getProbeState();
                probeState.queryStringMethod = probeState.resolveMethod(probeState.queryStringMethod,
                        ReflectionUtil.findClassFromObject(q_query, "org.hibernate.Query").type, "getQueryString");
                String queryString = (String) probeState.invokeMethod(probeState.queryStringMethod, q_query);
                callState.operation = new OperationPayload(contextImpl, queryString, p_op, null);
            }
        }
    }

    public void endHqlQuery(int p_op, Class p_declaring) {
        probe.endCurrentCall();
    }

    public void failHqlQuery(int p_op, Throwable p_throwable, Class p_declaring) {
        probe.clearCurrentCall();
    }

    /**
     * Pushes the cascade's parent object as the current origin, and endCascade pops it. Entities
     * touched during the cascade then take the parent as their origin. The parent is argument 1 of
     * Cascade.cascade, as set in the definitions.
     */
    public void beginCascade(Class p_declaring, Object q_cascade, Object p_parent) throws PrivilegedActionException, IllegalAccessException {
        if (contextImpl.isRecording()) {
            probe.pushOrigin(getThreadContext(), p_parent);
        }
    }

    public void endCascade(Class p_declaring) {
        probe.popOrigin();
    }

    /**
     * Pushes the entity being flushed as the origin for the actions its flush creates.
     */
    public void recordFlushEntity(Class p_declaring, Object q_listener, Object p_flushEntityEvent) throws PrivilegedActionException, IllegalAccessException {
        if (contextImpl.isRecording()) {
            Object entity = null;
            ThreadContext context = getThreadContext();
            ProbeStateBase probeState = context.getProbeState();
            // Any Throwable thrown while resolving or invoking getEntity is handed to
            // ProbeHandler.handleThrowable, and entity stays null. The push below still happens,
            // so it stays paired with the pop in endFlushEntity.
            try {
                probeState.getEntityMethod = probeState.resolveMethod(probeState.getEntityMethod, p_flushEntityEvent.getClass(), "getEntity");
                entity = probeState.invokeMethod(probeState.getEntityMethod, p_flushEntityEvent);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            probe.pushOrigin(context, entity);
        }
    }

    public void endFlushEntity(Class p_declaring) {
        probe.popOrigin();
    }

    /**
     * Builds a deferred OperationPayload for a Hibernate action. The name comes from resolveName,
     * the operation code from classifyAction, and the origin is chosen by action kind. Returns
     * null when the action is neither an entity action nor a collection action.
     */
    private BasePayloadInfo createPayloadInfo(ThreadContext p_context, Object q_hibernateAction) throws IllegalAccessException, PrivilegedActionException {
        String className = q_hibernateAction.getClass().getName();

        ProbeStateBase probeState = p_context.getProbeState();
        String name = resolveName(probeState, q_hibernateAction);

        if (name != null) {
            PayloadOrigin origin = null;
            // classifyAction works on the fully qualified name from getName. Because it matches
            // only suffixes, the package prefix does not affect the result.
            int operation = HibernateProbe.classifyAction(className);
            // Delete actions skip the originByObject lookup and take the origin current on this
            // thread.
            if (operation == JpaProbe.REMOVE) {
                origin = probe.currentOrigin(p_context);
            } else if (className.contains("Collection")) {
                // The generic collection field is preferred. The Recreate and Update specific
                // fields are used only when that field could not be found. If no field applies,
                // key stays null and the origin falls back below.
                Object key = null;
                if (probeState.collectionField != null) {
                    key = probeState.getFieldValue(probeState.collectionField, q_hibernateAction);
                } else if (className.contains("Recreate") && probeState.collectionRecreateField != null) {
                    key = probeState.getFieldValue(probeState.collectionRecreateField, q_hibernateAction);
                } else if (className.contains("Update") && probeState.collectionUpdateField != null) {
                    key = probeState.getFieldValue(probeState.collectionUpdateField, q_hibernateAction);
                }
                if (key != null) {
                    origin = (PayloadOrigin) p_context.originByObject.get(key);
                    // The first time a collection is seen, it is given the current origin and
                    // remembered, so later actions on the same collection share that origin.
                    if (origin == null) {
                        origin = probe.currentOrigin(p_context);
                        p_context.originByObject.put(key, origin);
                    }
                }
            } else {
                // Entity actions look up their origin by the entity instance held in the action.
                // An instance not seen before, such as a new entity with no load or registration
                // hook, is given the current origin and remembered under that instance.
                Object entity = probeState.getFieldValue(probeState.instanceField, q_hibernateAction);
                origin = (PayloadOrigin) p_context.originByObject.get(entity);
                if (origin == null) {
                    origin = probe.currentOrigin(p_context);
                    p_context.originByObject.put(entity, origin);
                }
            }

            // Covers collection actions whose key could not be read, so every payload built here
            // has a non-null origin whenever currentOrigin returns one.
            if (origin == null) {
                origin = probe.currentOrigin(p_context);
            }

            OperationPayload payloadInfo = new OperationPayload(contextImpl, name, operation, origin);
            payloadInfo.setDeferred();

            // Stored by action identity, using the Map's own equality, so that recordPayload finds
            // this payload when the same action executes.
            p_context.operationByObject.put(q_hibernateAction, payloadInfo);

            return payloadInfo;
        }

        return null;
    }

    /**
     * Decides the payload name from the action's class. Entity actions use the entityName field
     * and collection actions use the collectionRole field. Any other object, or a class that could
     * not be resolved, gives null.
     */
    String resolveName(ProbeStateBase probeState, Object q_hibernateAction) throws PrivilegedActionException, IllegalAccessException {
        resolveFields(probeState, q_hibernateAction);
        if (probeState.entityActionClass != null && probeState.entityActionClass.isInstance(q_hibernateAction)) {
            return (String) probeState.getFieldValue(probeState.entityNameField, q_hibernateAction);
        } else if (probeState.collectionActionClass != null && probeState.collectionActionClass.isInstance(q_hibernateAction)) {
            return (String) probeState.getFieldValue(probeState.collectionRoleField, q_hibernateAction);
        } else {
            return null;
        }
    }

    /**
     * Each lookup starts from whichever object first reaches this method, which may be an action
     * or a save-or-update event.
     */
    void resolveFields(ProbeStateBase probeState, Object q_hibernateAction) {
        // the reflective accessors are looked up only once, while still unresolved
        if (probeState.entityNameField == ContextualBase.unresolvedField) {
            // entityField is found through the save-or-update event class. This is the field that
            // registerLoadedEntity reads from the event.
            probeState.entityField = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(q_hibernateAction, saveOrUpdateEventClass()), "entity").field;
            probeState.collectionActionClass = ReflectionUtil.findClassFromObject(q_hibernateAction, actionPackage() + "CollectionAction").type;
            probeState.collectionRoleField = ReflectionUtil.findField(probeState.collectionActionClass, "collectionRole").field;
            probeState.collectionField = ReflectionUtil.findField(probeState.collectionActionClass, "collection").field;
            // The Update and Recreate specific collection fields are looked up separately from the
            // generic collection field. They are used only as fallbacks in createPayloadInfo.
            probeState.collectionUpdateField = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(q_hibernateAction, actionPackage() + "CollectionUpdateAction"), "collection").field;
            probeState.collectionRecreateField = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(q_hibernateAction, actionPackage() + "CollectionRecreateAction"), "collection").field;
            probeState.entityActionClass = ReflectionUtil.findClassFromObject(q_hibernateAction, actionPackage() + "EntityAction").type;
            probeState.instanceField = ReflectionUtil.findField(probeState.entityActionClass, "instance").field;
            // entityNameField is assigned last, and it is the field the guard checks. If an
            // earlier lookup throws, the sentinel stays in place and the whole block runs again on
            // the next call.
            probeState.entityNameField = ReflectionUtil.findField(probeState.entityActionClass, "entityName").field;
        }
    }

    /**
     * Returned with a trailing dot so that simple class names can be appended. Subclasses can
     * override this to look in another package.
     */
    protected String actionPackage() {
        return "org.hibernate.action.";
    }

    /**
     * Fully qualified, dotted name of the event class whose entity field registerLoadedEntity
     * reads. Subclasses can override it as well.
     */
    protected String saveOrUpdateEventClass() {
        return "org.hibernate.event.SaveOrUpdateEvent";
    }

    /**
     * Resolves getEntity against the runtime class of the given instance and caches the result on
     * probeState. recordFlushEntity performs the same resolution inline.
     */
    void resolveGetEntity(ProbeStateBase probeState, Object p_instance) throws PrivilegedActionException {
        probeState.getEntityMethod = probeState.resolveMethod(probeState.getEntityMethod, p_instance.getClass(), "getEntity");
    }

    /**
     * Looks for entityName on AbstractEntityLoader first, then on EntityLoader. The result
     * replaces the sentinel even when both lookups found nothing, so the search is not repeated.
     */
    void resolveLoaderName(ProbeStateBase probeState, Object q_loader) throws PrivilegedActionException {
        if (probeState.loaderEntityNameField == ContextualBase.unresolvedField) {
            FieldWrapper result = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(q_loader, "org.hibernate.loader.entity.AbstractEntityLoader"), "entityName");
            if (result.field == null) {
                result = ReflectionUtil.findFieldFromHolder(ReflectionUtil.findClassFromObject(q_loader, "org.hibernate.loader.entity.EntityLoader"), "entityName");
            }
            probeState.loaderEntityNameField = result.field;
        }
    }

    /**
     * Maps an action class name to an operation code by suffix. For example,
     * "org.hibernate.action.EntityDeleteAction" gives REMOVE. Both Recreate and Update collection
     * actions give COLLECTION_UPDATE. Both insert variants give INSERT. Any other name, such as
     * one ending in "EntityUpdateActionX", gives 0.
     */
    static int classifyAction(String className) {
        if (className.endsWith("CollectionRecreateAction")) {
            return JpaProbe.COLLECTION_UPDATE;
        } else if (className.endsWith("CollectionRemoveAction")) {
            return JpaProbe.COLLECTION_REMOVE;
        } else if (className.endsWith("CollectionUpdateAction")) {
            return JpaProbe.COLLECTION_UPDATE;
        } else if (className.endsWith("EntityDeleteAction")) {
            return JpaProbe.REMOVE;
        } else if (className.endsWith("EntityIdentityInsertAction")) {
            return JpaProbe.INSERT;
        } else if (className.endsWith("EntityInsertAction")) {
            return JpaProbe.INSERT;
        } else if (className.endsWith("EntityUpdateAction")) {
            return JpaProbe.UPDATE;
        } else {
            return 0;
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        throw new UnsupportedOperationException();
    }

    /**
     * Query entry points. All overloads of one method share a label. Setting enter parameter
     * indices makes the query string argument available: index 0 for find and iterate, and index 1
     * for filter, whose first argument is the collection being filtered.
     */
    @Override
    public InterceptionMethod[] getPrimaryMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition(queryImplClassName, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
                        .setLabel("query_0"),
                new InterceptionDefinition(queryImplClassName, "list",
                        "()Ljava/util/List;", 256)
                        .setLabel("query_0"),
                new InterceptionDefinition(queryImplClassName, "iterate",
                        "()Ljava/util/Iterator;", 256)
                        .setLabel("query_0"),
                new InterceptionDefinition(queryImplClassName, "executeUpdate",
                        "()I", 256)
                        .setLabel("query_0"),

                new InterceptionDefinition(criteriaImplClassName, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
                        .setLabel("criteria"),
                new InterceptionDefinition(criteriaImplClassName, "list",
                        "()Ljava/util/List;", 256)
                        .setLabel("criteria"),

                new InterceptionDefinition(sqlQueryImplClassName, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
                        .setLabel("query_1"),
                new InterceptionDefinition(sqlQueryImplClassName, "list",
                        "()Ljava/util/List;", 256)
                        .setLabel("query_1"),
                new InterceptionDefinition(sqlQueryImplClassName, "iterate",
                        "()Ljava/util/Iterator;", 256)
                        .setLabel("query_1"),
                new InterceptionDefinition(sqlQueryImplClassName, "executeUpdate",
                        "()I", 256)
                        .setLabel("query_1"),

                new InterceptionDefinition(collectionFilterImplClassName, "list",
                        "()Ljava/util/List;", 256)
                        .setLabel("query_3"),
                new InterceptionDefinition(collectionFilterImplClassName, "iterate",
                        "()Ljava/util/Iterator;", 256)
                        .setLabel("query_3"),

                new InterceptionDefinition(sessionImplClassName, "find",
                        "(Ljava/lang/String;)Ljava/util/List;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(sessionImplClassName, "find",
                        "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(sessionImplClassName, "find",
                        "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),

                new InterceptionDefinition(sessionImplClassName, "iterate",
                        "(Ljava/lang/String;)Ljava/util/Iterator;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(sessionImplClassName, "iterate",
                        "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(sessionImplClassName, "iterate",
                        "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256)
                        .setLabel("classicQuery_0")
                        .setEnterParameterIndices(new int[]{0}),

                new InterceptionDefinition(sessionImplClassName, "filter",
                        "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", 256)
                        .setLabel("classicQuery_3")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(sessionImplClassName, "filter",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256)
                        .setLabel("classicQuery_3")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(sessionImplClassName, "filter",
                        "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256)
                        .setLabel("classicQuery_3")
                        .setEnterParameterIndices(new int[]{1}),

                new InterceptionDefinition(sessionImplClassName, autoFlushMethod,
                        "(Ljava/util/Set;)Z", 16640)
                        .setLabel("autoFlush")
        };
    }

    /**
     * Hooks that run inside a session operation: cascades, action execution and queuing, flush,
     * save-or-update, batching, collection registration, entity initialization, loaders, and adds
     * to persistent collections. For indexed overloads such as add(int, Object), index 1 is chosen
     * so that the element is passed rather than the position. PersistentMap.put passes both key
     * and value.
     */
    @Override
    public InterceptionMethod[] getSecondaryMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition("org/hibernate/engine/Cascade", cascadeMethod,
                        "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384)
                        .setLabel("cascade")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("org.hibernate.action.CollectionUpdateAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.CollectionRemoveAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.CollectionRecreateAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.EntityUpdateAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.EntityIdentityInsertAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.EntityDeleteAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition("org.hibernate.action.EntityInsertAction", executeMethod,
                        "()V", 0)
                        .setLabel("execute"),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/CollectionRecreateAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/CollectionRemoveAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/CollectionUpdateAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/EntityDeleteAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/EntityInsertAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(actionQueueClassName, addActionMethod,
                        "(Lorg/hibernate/action/EntityUpdateAction;)V", 6144)
                        .setLabel("addAction")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/event/def/DefaultFlushEntityEventListener", onFlushEntityMethod,
                        "(Lorg/hibernate/event/FlushEntityEvent;)V", 16384)
                        .setLabel("onFlushEntity")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/event/def/AbstractFlushingEventListener", flushEverythingMethod,
                        "(Lorg/hibernate/event/FlushEvent;)V", 16384)
                        .setLabel("flushEverything"),
                new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent",
                        "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144)
                        .setLabel("entityIs")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached",
                        "(Lorg/hibernate/event/SaveOrUpdateEvent;)V", 6144)
                        .setLabel("entityIs")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(batchingBatcherClassName, addToBatchMethod,
                        "(Lorg/hibernate/jdbc/Expectation;)V", 6144)
                        .setLabel("addToBatch"),
                new InterceptionDefinition(batchingBatcherClassName, addToBatchMethod,
                        "(I)V", 6144)
                        .setLabel("addToBatch"),
                new InterceptionDefinition(batchingBatcherClassName, doExecuteBatchMethod,
                        "(Ljava/sql/PreparedStatement;)V", 0)
                        .setLabel("doExecuteBatch"),
                new InterceptionDefinition(statefulPersistenceContextClassName, addCollectionMethod,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V",
                        6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(statefulPersistenceContextClassName, addCollectionMethod,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V",
                        6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/PersistenceContext", addCollectionMethod,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V",
                        6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/PersistenceContext", addCollectionMethod,
                        "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;",
                        6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/TwoPhaseLoad", "initializeEntity",
                        "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V",
                        6144)
                        .setLabel("initializeEntity")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", loadMethod,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                        256)
                        .setLabel("load"),
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", loadMethod,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
                        256)
                        .setLabel("load"),
                new InterceptionDefinition("org/hibernate/loader/entity/EntityLoader", loadMethod,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
                        256)
                        .setLabel("load"),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentSet", "add",
                        "(Ljava/lang/Object;)Z", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentSet", "addAll",
                        "(Ljava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentMap", "put",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144)
                        .setLabel("mapPut")
                        .setEnterParameterIndices(0, 1),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentMap", "putAll",
                        "(Ljava/util/Map;)V", 6144)
                        .setLabel("mapPutAll")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentList", "add",
                        "(Ljava/lang/Object;)Z", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentList", "add",
                        "(ILjava/lang/Object;)V", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentList", "addAll",
                        "(Ljava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentList", "addAll",
                        "(ILjava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentList", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentBag", "add",
                        "(Ljava/lang/Object;)Z", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentBag", "add",
                        "(ILjava/lang/Object;)V", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentBag", "addAll",
                        "(Ljava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentBag", "addAll",
                        "(ILjava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentBag", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentIdentifierBag", "add",
                        "(Ljava/lang/Object;)Z", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentIdentifierBag", "add",
                        "(ILjava/lang/Object;)V", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentIdentifierBag", "addAll",
                        "(Ljava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentIdentifierBag", "addAll",
                        "(ILjava/util/Collection;)Z", 6144)
                        .setLabel("collectionAddAll")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition(collectionPackagePrefix + "PersistentIdentifierBag", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
                        .setLabel("collectionAdd")
                        .setEnterParameterIndices(new int[]{1})
        };
    }

    /**
     * Returns the probe state already held by the thread context instead of creating a new one.
     */
    protected ProbeStateBase newState(ThreadContext p_context) {
        return p_context.getProbeState();
    }
}
