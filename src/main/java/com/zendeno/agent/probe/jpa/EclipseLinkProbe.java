/*
 * Receives callbacks from intercepted EclipseLink internals and turns them into JPA operation
 * payloads tied to the origin that caused them. All state is per thread in the ThreadContext. Its
 * CallState holds the operation opened by beginRead or findInternal, and its
 * originByObject map links results, change sets, queries and event arrays to a PayloadOrigin. Its
 * QueryReflector carries the active RecordState, the current call target and a stack of pending
 * batch baselines. A record set by beginUpdate, beginManyToMany or
 * performDataModEvent decides how basicExecuteCall attributes the next SQL call, and
 * endBasicExecuteCall may turn it into a deferred operation keyed by that call.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.agent.util.reflection.ContextualBase;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.agent.util.reflection.TypeMatcher;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.ArrayList;
import java.util.Map;

/**
 * Entry handlers return at once while recording is off, but most end handlers skip that check, so
 * a target, record or pending batch entry set earlier is still cleared if recording stopped in
 * between.
 */
public class EclipseLinkProbe extends AbstractJpaInterceptor
{
  private static final String parameterizedBatchClass = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
  private static final String dynamicBatchClass = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
  private static final String ejbQueryClass = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
  private static final String entityManagerClass = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
  private static final String unitOfWorkClass = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
  private static final String manyToManyClass = "org/eclipse/persistence/mappings/ManyToManyMapping";
  /**
   * Removed, together with a final ')', from a call's text to leave the bare SQL.
   */
  private static final String sqlCallPrefix = "SQLCall(";


  public EclipseLinkProbe(JpaProbe probe, boolean primaryOnly)
  {
    super(probe, primaryOnly);
  }

  public void findInternal(Class cls, Object mechanism, Object sqlCall)
  {
    if (contextImpl.isRecording())
    {
      CallState callState = getThreadContext().callState;
      // Only the first begin on this thread creates an operation; one already opened by
      // beginRead is kept unchanged.
      if (callState.operation == null)
      {
        // While inactive, basicExecuteCall does not replace this description with the full SQL text.
        callState.setActive(false);
        String call = sqlCall.toString();
        // The description is the word after the first '(' up to the next space: for SQLCall(SELECT
        // ID FROM T), left is 7 and right is 14, giving SELECT; without a '(' or a later space the
        // whole text is kept.
        int left = call.indexOf('(');
        int right = call.indexOf(' ', left);
        if (left > -1 && right > -1)
        {
          call = call.substring(left + 1, right);
        }
        callState.operation = new OperationPayload(contextImpl, call, JpaProbe.GET, null);
      }
    }
  }

  /**
   * Ends the probe's current call even when recording is off; the fail variant clears it
   * instead.
   */
  public void endFindInternal(Class cls)
  {
    probe.endCurrentCall();
  }

  public void failFindInternal(Throwable exception, Class cls)
  {
    probe.clearCurrentCall();
  }

  /**
   * Both the result and the changed objects map to the current origin, so populateAttributes and
   * beginManyToMany can later find which origin produced an object.
   */
  public void registerNewClone(Class cls, Object session, Object result, Object changedObjects)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      PayloadOrigin origin = probe.currentOrigin(context);
      context.originByObject.put(result, origin);
      context.originByObject.put(changedObjects, origin);
    }
  }

  /**
   * Carries an origin from a collection to its replacement: previousSet keeps its mapped origin,
   * or takes the current one if it has none, and newSet maps to that same origin even if another
   * origin is current now.
   */
  public void populateAttributes(Class cls, Object changeSet, Object previousSet, Object newSet)
  {
    if (contextImpl.isRecording() && previousSet != null)
    {
      ThreadContext context = getThreadContext();
      Map map = context.originByObject;
      PayloadOrigin origin = (PayloadOrigin) map.get(previousSet);
      if (origin == null)
      {
        origin = probe.currentOrigin(context);
        map.put(previousSet, origin);
      }
      if (newSet != null) map.put(newSet, origin);
    }
  }

  /**
   * Picks one of three attributions: a modify query starts an operation for the entity it writes,
   * an active record starts one for that record, and otherwise an open call-state operation gets
   * its description refined from the SQL text.
   */
  public void basicExecuteCall(Class cls, Object accessor, Object call, Object query)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      QueryReflector reflector = context.getQueryReflector();
      reflector.target = call;
      RecordState state = reflector.state;
      reflector.resolveModifyQuery(query);
      // If the modify query class could not be resolved the field is null and every query falls to
      // the record or call-state branches.
      if (reflector.modifyQueryClass != null && reflector.modifyQueryClass.isAssignableFrom(query.getClass()))
      {
        try
        {
          // getObject yields the entity being written; classifyQueryType derives the kind from the
          // query's class name.
          Object entity = reflector.invokeNoArgs(reflector.getObjectMethod, query);
          probe.startOperation(context, call, entity, classifyQueryType(query.getClass()), true, true);
        }
        catch (Throwable e)
        {
          // A reflection failure goes to ProbeHandler.handleThrowable, and startOperation is
          // skipped if getObject failed.
          ProbeHandler.handleThrowable(e);
        }
      }
      else
      if (state.record != null)
      {
        // A query-target record whose label was null when set, because the query had neither JPQL
        // nor SQL text, takes its label from the call: SQLCall(DELETE FROM T) becomes DELETE FROM
        // T.
        if (state.useLabel && state.labelMissing)
        {
          state.record.label = stripSqlPrefix(sqlCallPrefix, call.toString());
        }
        probe.startOperation(context, call, state.record, state.kind, true, !state.useLabel);
      }
      else
      {
        CallState callState = context.callState;
        // In this code the state is made active only by beginRead, for a query with neither
        // JPQL nor SQL text.
        if (callState.isActive() && callState.operation != null && call != null)
        {
          callState.setPending(true);
          String sql = call.toString();
          String sqlStripped = stripSqlPrefix(sqlCallPrefix, sql);
          // The identity comparison works because stripSqlPrefix returns the same instance when
          // nothing was stripped, so the description changes only when the prefix was removed.
          if (sql != null && sqlStripped != sql) callState.operation.updateDescription(contextImpl, sqlStripped);
        }
      }
    }
  }

  /**
   * A deferred operation is built only when finishInterceptedCall returns true while recording and
   * a useLabel record exists for the target; it gets the record's label and kind, a timestamp, and
   * is stored in operationByObject under the call object.
   */
  public void endBasicExecuteCall(Class cls)
  {
    ThreadContext context = getThreadContext();
    QueryReflector reflector = context.getQueryReflector();
    if (probe.finishInterceptedCall(context) && contextImpl.isRecording())
    {
      RecordState state = reflector.state;
      if (reflector.target != null && state.record != null && state.useLabel)
      {
        OperationPayload operation = new OperationPayload(contextImpl, state.record.label, state.kind, state.record);
        operation.setDeferred();
        ProbeHandler.initTimestamp(contextImpl, operation);
        context.operationByObject.put(reflector.target, operation);
      }
    }
    // Cleared in every case, so the next execution never sees this call as its target.
    reflector.target = null;
  }

  public void failBasicExecuteCall(Throwable exception, Class cls)
  {
    ThreadContext context = probe.resetCurrentContext();
    QueryReflector reflector = context.getQueryReflector();
    reflector.target = null;
  }

  public void beginFlush(Class cls, Object query)
  {
    if (contextImpl.isRecording())
    {
      probe.startCallTiming();
    }
  }

  public void endFlush(Class cls)
  {
    probe.stopCallTiming();
  }

  /**
   * The args array is a data-modification event named by its first element; for objectRemoved the
   * array instance itself keys the active record in originByObject so performDataModEvent can
   * find it again.
   */
  public void addDataModEvent(Class cls, Object table, Object[] args)
  {
    if (contextImpl.isRecording() && args != null && args.length > 0)
    {
      Object arg0 = args[0];
      if (arg0.equals("objectRemoved"))
      {
        ThreadContext context = getThreadContext();
        NamedOrigin record = context.getQueryReflector().state.record;
        if (record != null) context.originByObject.put(args, record);
      }
    }
  }

  /**
   * Restores the record stored under the same array with kind 8 and no useLabel; the instanceof
   * test also skips a missing entry.
   */
  public void performDataModEvent(Class cls, Object table, Object[] args)
  {
    if (contextImpl.isRecording() && args != null && args.length > 0)
    {
      Object arg0 = args[0];
      if (arg0.equals("objectRemoved"))
      {
        ThreadContext context = getThreadContext();
        RecordState state = context.getQueryReflector().state;
        Object record = context.originByObject.get(args);
        if (record instanceof NamedOrigin) state.setRecord((NamedOrigin) record, JpaProbe.COLLECTION_REMOVE, false);
      }
    }
  }

  /**
   * Sets a record naming the changed relation when the written entity has a known origin: entity
   * class a.Order with attribute items yields label a.Order.items.
   */
  public void beginManyToMany(int kind, Class mappingClass, Object mapping, Object query)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      QueryReflector reflector = context.getQueryReflector();
      RecordState state = context.getQueryReflector().state;
      reflector.resolveModifyQuery(query);
      // The sentinel is compared by identity, so the DatabaseMapping lookup runs only while the
      // field still holds it.
      if (reflector.attributeNameMethod == ContextualBase.unresolvedMethod)
      {
        TypeMatcher matcher = ReflectionUtil.findClassFromObject(mapping, "org.eclipse.persistence.mappings.DatabaseMapping");
        reflector.attributeNameMethod = ReflectionUtil.findMethodFromHolder(matcher, "getAttributeName", CLASSES_NO_PARAMETERS).method;
      }
      Object entity = reflector.invokeNoArgs(reflector.getObjectMethod, query);
      // The origin comes from earlier mapping handlers such as registerNewClone; without one no
      // record is set.
      PayloadOrigin origin = (PayloadOrigin) context.originByObject.get(entity);
      if (origin != null)
      {
        Object attributeName = reflector.invokeNoArgs(reflector.attributeNameMethod, mapping);
        // Without useLabel, basicExecuteCall keeps this label and endBasicExecuteCall defers nothing for
        // it.
        state.setRecord(new NamedOrigin(origin, entity.getClass().getName() + '.' + attributeName), kind, false);
      }
    }
  }

  public void endManyToMany(int kind, Class mappingClass)
  {
    ThreadContext context = getThreadContext();
    RecordState state = context.getQueryReflector().state;
    state.clearRecord();
  }

  /**
   * Pushes a baseline: the mechanism's current row count, with the session and the mechanism.
   * parameterSql true counts the sqlStrings list, false the parameters
   * list.
   */
  public void appendCall(boolean parameterSql, Class cls, Object mechanism, Object session)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      QueryReflector reflector = context.getQueryReflector();
      int rowCount = countRows(reflector, mechanism, parameterSql, cls);
      ObjectStack stack = reflector.pendingCalls;
      stack.push(new PendingCall(session, mechanism, rowCount));
    }
  }

  public void endAppendCall(boolean parameterSql, Class cls)
  {
    ThreadContext context = getThreadContext();
    recordRowCount(context, cls, parameterSql, true);
  }

  /**
   * Pops without counting; the empty check matters because the entry handler pushes only while
   * recording, so a call begun before recording started has no entry.
   */
  public void failAppendCall(boolean parameterSql, Throwable exception, Class cls)
  {
    ThreadContext context = getThreadContext();
    QueryReflector reflector = context.getQueryReflector();

    ObjectStack stack = reflector.pendingCalls;
    if (!stack.isEmpty()) stack.pop();
  }

  public void clearWriting(Class cls, Object accessor)
  {
    if (contextImpl.isRecording())
    {
      probe.forgetEntity(accessor);
    }
  }

  /**
   * Compares without popping, so every entry of one batch call is measured against the same
   * baseline.
   */
  public void beginBatch(boolean parameterSql, Class cls, Object accessor)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      recordRowCount(context, cls, parameterSql, false);
      probe.beginOperation(context, accessor, false);
    }
  }

  /**
   * The fail variant only decrements the probe depth instead of finishing it; both then refresh
   * the baseline.
   */
  public void endBatch(boolean parameterSql, Class cls)
  {
    ThreadContext context = getThreadContext();
    probe.finishProbe(context);
    updateBatchCount(parameterSql, cls, context);
  }

  public void failBatch(boolean parameterSql, Throwable exception, Class cls)
  {
    ThreadContext context = getThreadContext();
    probe.decrementDepth(context);
    updateBatchCount(parameterSql, cls, context);
  }

  /**
   * Resets the top baseline to the current count so later growth is measured from here: if the
   * mechanism now holds 0 rows, a later count of 1 exceeds it and is tracked.
   */
  private void updateBatchCount(boolean parameterSql, Class cls, ThreadContext context)
  {
    context.payloadState.reset(false, false);

    QueryReflector reflector = context.getQueryReflector();
    ObjectStack stack = reflector.pendingCalls;
    if (!stack.isEmpty())
    {
      PendingCall pending = (PendingCall) stack.peek();
      pending.rowCount = countRows(reflector, pending.mechanism, parameterSql, cls);
    }
  }

  public void discoverAndPersist(Class cls, Object mechanism, Object session)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      probe.pushOrigin(context, session);
    }
  }

  public void endDiscoverAndPersist(Class cls)
  {
    probe.popOrigin();
  }

  public void updateOrigin(Class cls, Object accessor, Object query)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      PayloadOrigin origin = probe.currentOrigin(context);
      context.originByObject.put(query, origin);
    }
  }

  /**
   * String and Number cache keys are never mapped; other cache keys share the query's origin.
   */
  public void recordPut(Class cls, Object manager, Object cacheKey, Object query)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      PayloadOrigin origin = probe.currentOrigin(context);
      Map map = context.originByObject;
      map.put(query, origin);
      if (!(cacheKey instanceof String) && !(cacheKey instanceof Number))
      {
        map.put(cacheKey, origin);
      }
    }
  }

  /**
   * Labels the record with the JPQL text (kind 0), else the SQL text (kind 1), else null (kind 2),
   * leaving basicExecuteCall to fill a null label from the executed call.
   */
  public void beginUpdate(Class cls, Object session)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      QueryReflector reflector = context.getQueryReflector();
      RecordState state = reflector.state;
      // The method handle is resolved against cls, but the query is read from the session
      // argument.
      reflector.resolveDatabaseQuery(cls);
      Object query = reflector.invokeNoArgs(reflector.databaseQueryMethod, session);
      int kind = JpaProbe.QUERY;
      String jpql = (String) reflector.invokeNoArgs(reflector.jpqlStringMethod, query);
      String sql;
      if (jpql != null)
      {
        sql = jpql;
      }
      else
      {
        sql = (String) reflector.invokeNoArgs(reflector.sqlStringMethod, query);
        if (sql != null)
        {
          kind = JpaProbe.SQL_QUERY;
        }
        else
        {
          kind = JpaProbe.CRITERIA;
        }
      }
      state.setRecord(new NamedOrigin(probe.currentOrigin(context), sql), kind, true);
    }
  }

  public void endUpdate(Class cls)
  {
    ThreadContext context = getThreadContext();
    QueryReflector reflector = context.getQueryReflector();
    RecordState state = reflector.state;
    state.clearRecord();
  }

  /**
   * Opens the call-state operation once, described by the text found as in beginUpdate. Only
   * when neither text exists is the state made active, so basicExecuteCall later supplies the
   * description; until then it is null.
   */
  public void beginRead(Class cls, Object session)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      CallState callState = context.callState;
      if (callState.operation == null)
      {
        callState.setActive(false);
        QueryReflector reflector = context.getQueryReflector();
        reflector.resolveDatabaseQuery(cls);
        Object query = reflector.invokeNoArgs(reflector.databaseQueryMethod, session);
        int kind = JpaProbe.QUERY;
        String jpql = (String) reflector.invokeNoArgs(reflector.jpqlStringMethod, query);
        String sql;
        if (jpql != null)
        {
          sql = jpql;
        }
        else
        {
          sql = (String) reflector.invokeNoArgs(reflector.sqlStringMethod, query);
          if (sql != null)
          {
            kind = JpaProbe.SQL_QUERY;
          }
          else
          {
            kind = JpaProbe.CRITERIA;
            callState.setActive(true);
          }
        }

        callState.operation = new OperationPayload(contextImpl, sql, kind, null);
      }
    }
  }

  /**
   * Strips the prefix and last character only when the text starts with the prefix and ends with
   * ')'; otherwise the same instance is returned, null included.
   */
  private static String stripSqlPrefix(String prefix, String sql)
  {
    if (sql != null && sql.startsWith(prefix) && sql.endsWith(")"))
    {
      sql = sql.substring(prefix.length(), sql.length() - 1);
    }
    return sql;
  }

  public void endRead(Class cls)
  {
    probe.endCurrentCall();
  }

  public void failRead(Throwable exception, Class cls)
  {
    probe.clearCurrentCall();
  }

  /**
   * Tracks mechanism and session as a collection item when the row count grew past the baseline:
   * baseline 2 and count 3 tracks, equal counts or a failed -1 do not. The finally block pops even
   * if counting or tracking throws, keeping the stack balanced.
   */
  private void recordRowCount(ThreadContext context, Class cls, boolean parameterSql, boolean pop)
  {
    QueryReflector reflector = context.getQueryReflector();
    ObjectStack stack = reflector.pendingCalls;
    if (!stack.isEmpty())
    {
      PendingCall pending = (PendingCall) stack.peek();
      try
      {
        int rowCount = countRows(reflector, pending.mechanism, parameterSql, cls);
        if (pending.rowCount < rowCount) probe.trackCollectionItem(context, pending.mechanism, pending.session);
      }
      finally
      {
        if (pop) stack.pop();
      }
    }
  }

  /**
   * Returns the size of the list read reflectively from the instance, or -1 when it is null or
   * reading fails.
   */
  private int countRows(QueryReflector reflector, Object instance, boolean sqlStrings, Class cls)
  {
    try
    {
      ArrayList rows;
      if (sqlStrings)
      {
        rows = reflector.getSqlStrings(cls, instance);
      }
      else
      {
        rows = reflector.getParameters(cls, instance);
      }
      if (rows == null) return -1;

      return rows.size();
    }
    catch (Throwable e)
    {
      ProbeHandler.handleThrowable(e);
    }

    return -1;
  }

  /**
   * Suffix matching: any class name ending in InsertObjectQuery gives 6, DeleteObjectQuery 5,
   * every other query 7.
   */
  private int classifyQueryType(Class queryClass)
  {
    String className = queryClass.getName();
    if (className.endsWith("InsertObjectQuery")) return JpaProbe.INSERT;
    if (className.endsWith("DeleteObjectQuery")) return JpaProbe.REMOVE;
    return JpaProbe.UPDATE;
  }


  /**
   * Each definition gives a class name, a method name, its JVM descriptor, a numeric value and a
   * label; the same three methods are covered on EJBQueryImpl and QueryImpl.
   */
  @Override
  public InterceptionMethod[] getPrimaryMethods()
  {
    // With primaryOnly, executeUpdate is reported under the executeRead label and value 256, like
    // the read definitions.
    String executeUpdateLabel = primaryOnly ? "executeRead" : "executeUpdate";
    int executeUpdateOperation = primaryOnly ? 256 : 16640;

    return new InterceptionMethod[]
      {
        new InterceptionDefinition(ejbQueryClass, "executeReadQuery", "()Ljava/lang/Object;", 256).setLabel("executeRead"),
        new InterceptionDefinition(ejbQueryClass, "executeUpdate", "()I", executeUpdateOperation).setLabel(executeUpdateLabel),
        new InterceptionDefinition(ejbQueryClass, "performPreQueryFlush", "()V", 16384).setLabel("preQueryFlush"),
        new InterceptionDefinition("org/eclipse/persistence/internal/jpa/QueryImpl", "executeReadQuery", "()Ljava/lang/Object;", 256).setLabel("executeRead"),
        new InterceptionDefinition("org.eclipse.persistence.internal.jpa.QueryImpl", "executeUpdate", "()I", executeUpdateOperation).setLabel(executeUpdateLabel),
        new InterceptionDefinition("org/eclipse/persistence/internal/jpa/QueryImpl", "performPreQueryFlush", "()V", 16384).setLabel("preQueryFlush"),
      };
  }

  /**
   * populateAttributesForClone appears twice, once per descriptor, one of which has an extra
   * Integer parameter; both batch writing mechanisms get appendCall, clear and
   * executeBatchedStatements.
   */
  @Override
  public InterceptionMethod[] getSecondaryMethods()
  {
    return new InterceptionMethod[]
      {
        new InterceptionDefinition(entityManagerClass, "findInternal", "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256).setLabel("findInternal").setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144).setLabel("populateAttributes").setEnterParameterIndices(0, 2),

        new InterceptionDefinition(unitOfWorkClass, "registerNewObjectClone", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V", 6144).setLabel("registerNewClone").setEnterParameterIndices(0, 1),

        new InterceptionDefinition(unitOfWorkClass, "discoverAndPersistUnregisteredNewObjects", "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V", 16384).setLabel("discoverAndPersist").setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition("org/eclipse/persistence/internal/sessions/AbstractSession", "basicExecuteCall", "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;", 256).setLabel("basicExecuteCall").setEnterParameterIndices(0, 2),

        new InterceptionDefinition(parameterizedBatchClass, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V", 0).setLabel("appendCall_0").setEnterParameterIndices(new int[]{1}),
        new InterceptionDefinition(parameterizedBatchClass, "clear", "()V", 6144).setLabel("clearWritingMechanism"),
        new InterceptionDefinition(parameterizedBatchClass, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 0).setLabel("executeBatched_0"),

        new InterceptionDefinition(dynamicBatchClass, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V", 0).setLabel("appendCall_1").setEnterParameterIndices(new int[]{1}),
        new InterceptionDefinition(dynamicBatchClass, "clear", "()V", 6144).setLabel("clearWritingMechanism"),
        new InterceptionDefinition(dynamicBatchClass, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 0).setLabel("executeBatched_1"),

        new InterceptionDefinition(manyToManyClass, "insertIntoRelationTable", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V", 16384).setLabel("manyToMany_9").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(manyToManyClass, "insertAddedObjectEntry", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V", 16384).setLabel("manyToMany_9").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(manyToManyClass, "earlyPreDelete", "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V", 16384).setLabel("manyToMany_8").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(manyToManyClass, "objectOrderChangedDuringUpdate", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V", 16384).setLabel("manyToMany_9").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(manyToManyClass, "objectRemovedDuringUpdate", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V", 16384).setLabel("manyToMany_8").setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition(manyToManyClass, "performDataModificationEvent", "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144).setLabel("performDataModEvent").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org/eclipse/persistence/internal/sessions/CommitManager", "addDataModificationEvent", "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V", 6144).setLabel("addDataModEvent").setEnterParameterIndices(new int[]{1}),

        new InterceptionDefinition("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder", "setValue", "(Ljava/lang/Object;)V", 6144).setLabel("updateOrigin").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org.eclipse.persistence.indirection.IndirectSet", "raiseAddChangeEvent", "(Ljava/lang/Object;)V", 6144).setLabel("updateOrigin").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org.eclipse.persistence.indirection.IndirectList", "raiseAddChangeEvent", "(Ljava/lang/Object;Ljava/lang/Integer;Z)V", 6144).setLabel("updateOrigin").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org/eclipse/persistence/indirection/IndirectMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).setLabel("put").setEnterParameterIndices(0, 1),

        new InterceptionDefinition("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Ljava/lang/Integer;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144).setLabel("populateAttributes").setEnterParameterIndices(0, 2),
      };
  }
}
