/*
 * Receives callbacks from intercepted OpenJPA 2.x internals (PM17Callee) and turns them into JPA
 * operation payloads, the same way the Hibernate and EclipseLink interceptors do: queries and
 * finds open the call-state operation, loaded and added entities are mapped to the current
 * origin, and rows written at flush time become insert, update or remove operations of their
 * entity, batched rows sharing the time of their batch.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Map;

public class OpenJpaProbe extends AbstractJpaInterceptor
{
  private static final String queryClass = "org/apache/openjpa/kernel/QueryImpl";
  private static final String brokerClass = "org/apache/openjpa/kernel/BrokerImpl";
  private static final String stateManagerClass = "org/apache/openjpa/kernel/StateManagerImpl";
  private static final String batchingManagerClass = "org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl";

  public OpenJpaProbe(JpaProbe probe, boolean primaryOnly)
  {
    super(probe, primaryOnly);
  }

  public void beginExecute(Class cls, Object query)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      CallState callState = context.callState;
      if (callState.operation == null)
      {
        String queryString = context.getOpenJpaReflector().getQueryString(query);
        // native SQL has the kernel query language openjpa.SQL
        int operation = "openjpa.SQL".equals(context.getOpenJpaReflector().getLanguage(query)) ? JpaProbe.SQL_QUERY : JpaProbe.QUERY;
        callState.operation = new OperationPayload(contextImpl, queryString, operation, null);
      }
    }
  }

  public void endExecute(Class cls)
  {
    probe.endCurrentCall();
  }

  public void failExecute(Throwable exception, Class cls)
  {
    probe.clearCurrentCall();
  }

  public void beginFind(Class cls, Object entityManager, Class entityClass)
  {
    if (contextImpl.isRecording())
    {
      CallState callState = getThreadContext().callState;
      if (callState.operation == null)
      {
        callState.operation = new OperationPayload(contextImpl, entityClass.getName(), JpaProbe.GET, null);
      }
    }
  }

  public void endFind(Class cls)
  {
    probe.endCurrentCall();
  }

  public void failFind(Throwable exception, Class cls)
  {
    probe.clearCurrentCall();
  }

  /**
   * A flush inside a query or find is timed apart and taken off that operation.
   */
  public void beginFlush(Class cls, Object broker)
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
   * A new or loaded entity takes the current origin.
   */
  public void initialize(Class cls, Object stateManager, Object entity)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      context.originByObject.put(entity, probe.currentOrigin(context));
    }
  }

  public void rowOrigin(Object entity, Class cls)
  {
    if (contextImpl.isRecording() && entity != null)
    {
      ThreadContext context = getThreadContext();
      context.originByObject.put(entity, probe.currentOrigin(context));
    }
  }

  public void afterAdd(Class cls, Object collection, Object value)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      context.originByObject.put(value, probe.currentOrigin(context));
    }
  }

  public void afterPut(Class cls, Object map, Object key, Object value)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      PayloadOrigin origin = probe.currentOrigin(context);
      Map originByObject = context.originByObject;
      originByObject.put(key, origin);
      originByObject.put(value, origin);
    }
  }

  /**
   * While a field of an entity is loaded, or an entity is prepared for flushing, that entity's
   * origin is the current one.
   */
  public void beginFieldMapping(Class cls, Object fieldMapping, Object stateManager)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      probe.pushOrigin(context, context.getOpenJpaReflector().getManagedInstance(stateManager));
    }
  }

  public void endFieldMapping(Class cls)
  {
    probe.popOrigin();
  }

  public void beginPreFlush(Class cls, Object stateManager, Object logical)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      probe.pushOrigin(context, context.getOpenJpaReflector().getManagedInstance(stateManager));
    }
  }

  public void endPreFlush(Class cls)
  {
    probe.popOrigin();
  }

  /**
   * A row written on its own is the current operation until its statement returns.
   */
  public void beginUpdate(Class cls, Object manager, Object row)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      OpenJpaReflector reflector = context.getOpenJpaReflector();
      Object entity = reflector.getRowEntity(row);
      if (entity != null)
      {
        probe.startOperation(context, null, entity, reflector.getRowOperation(row), true, false);
      }
    }
  }

  public void endUpdate(Class cls)
  {
    probe.finishInterceptedCall(getThreadContext());
  }

  public void failUpdate(Throwable exception, Class cls)
  {
    probe.resetCurrentContext();
  }

  /**
   * A batched row gets a deferred operation keyed by its entity, which is tracked as an item of
   * the statement; executeBatch splits its time among those items.
   */
  public void addBatch(Class cls, Object manager, Object statement, Object row)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      OpenJpaReflector reflector = context.getOpenJpaReflector();
      Object entity = reflector.getRowEntity(row);
      if (entity != null)
      {
        probe.startOperation(context, entity, entity, reflector.getRowOperation(row), false, true);
        probe.trackCollectionItem(context, statement, entity);
      }
    }
  }

  public void beginExecuteBatch(Class cls, Object manager, Object statement)
  {
    if (contextImpl.isRecording())
    {
      probe.beginOperation(getThreadContext(), statement, false);
    }
  }

  public void endExecuteBatch(Class cls)
  {
    ThreadContext context = getThreadContext();
    probe.finishProbe(context);
    context.payloadState.reset(false, false);
  }

  @Override
  public InterceptionMethod[] getPrimaryMethods()
  {
    return new InterceptionMethod[]
      {
        new InterceptionDefinition(queryClass, "execute", "(I[Ljava/lang/Object;)Ljava/lang/Object;", 256).setLabel("execute"),
        new InterceptionDefinition(queryClass, "execute", "(ILjava/util/Map;)Ljava/lang/Object;", 256).setLabel("execute"),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256).setLabel("find").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(brokerClass, "flush", "(I)V", 16384).setLabel("flush"),
      };
  }

  @Override
  public InterceptionMethod[] getSecondaryMethods()
  {
    return new InterceptionMethod[]
      {
        new InterceptionDefinition(stateManagerClass, "initialize", "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V", 6144).setLabel("initialize").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(stateManagerClass, "preFlush", "(ZLorg/apache/openjpa/kernel/OpCallbacks;)V", 16384).setLabel("preFlush").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/JDBCStoreManager", "load", "(Lorg/apache/openjpa/jdbc/meta/ClassMapping;Lorg/apache/openjpa/jdbc/kernel/JDBCFetchConfiguration;Ljava/util/BitSet;Lorg/apache/openjpa/jdbc/sql/Result;)Ljava/lang/Object;", 5120).setLabel("rowOrigin"),
        new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "load", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/kernel/JDBCFetchConfiguration;)V", 16384).setLabel("fieldMapping").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org/apache/openjpa/util/ProxyCollections", "afterAdd", "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z", 6144).setLabel("afterAdd").setEnterParameterIndices(new int[]{1}),
        new InterceptionDefinition("org/apache/openjpa/util/ProxyMaps", "afterPut", "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", 6144).setLabel("afterPut").setEnterParameterIndices(1, 2),
        new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", "executeUpdate", "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I", 256).setLabel("executeUpdate").setEnterParameterIndices(new int[]{2}),
        new InterceptionDefinition(batchingManagerClass, "addBatch", "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V", 6144).setLabel("addBatch").setEnterParameterIndices(0, 1),
        new InterceptionDefinition(batchingManagerClass, "executeBatch", "(Ljava/sql/PreparedStatement;)[I", 16640).setLabel("executeBatch").setEnterParameterIndices(new int[]{0}),
      };
  }
}
