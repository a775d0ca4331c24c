/*
 * Receives callbacks (PM18Callee) from a JPA provider reached only through the javax.persistence
 * interfaces, as a mock provider in a test is: a query run is a Query operation, an entity merged
 * into the entity manager takes the current origin, and remove and persist are the Remove (5) and
 * Insert (6) operations of their entity.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Map;

public class MockJpaProbe extends AbstractJpaInterceptor
{
  private static final String queryClass = "javax/persistence/Query";
  private static final String entityManagerClass = "javax/persistence/EntityManager";

  public MockJpaProbe(JpaProbe probe, boolean primaryOnly)
  {
    super(probe, primaryOnly);
  }

  public void recordStatement(Class cls, Object query)
  {
    if (contextImpl.isRecording())
    {
      CallState callState = getThreadContext().callState;
      if (callState.operation == null)
      {
        callState.operation = new OperationPayload(contextImpl, String.valueOf(query), JpaProbe.QUERY, null);
      }
    }
  }

  /**
   * Called when the query returns: the operation is recorded and the call state cleared.
   */
  public void endQuery(Class cls)
  {
    probe.endCurrentCall();
  }

  public void recordMerge(Class cls, Object entityManager, Object entity)
  {
    if (contextImpl.isRecording())
    {
      ThreadContext context = getThreadContext();
      context.originByObject.put(entity, probe.currentOrigin(context));
    }
  }

  /**
   * An entity without an origin takes the current one, so that its operation can be recorded.
   */
  public void recordEntry(int operation, Class cls, Object entityManager, Object entity)
  {
    if (contextImpl.isRecording() && entity != null)
    {
      ThreadContext context = getThreadContext();
      Map originByObject = context.originByObject;
      if (originByObject.get(entity) == null)
      {
        originByObject.put(entity, probe.currentOrigin(context));
      }
      probe.startOperation(context, null, entity, operation, true, false);
    }
  }

  public void endRecording(int operation, Class cls)
  {
    probe.finishInterceptedCall(getThreadContext());
  }

  @Override
  public InterceptionMethod[] getPrimaryMethods()
  {
    return new InterceptionMethod[]
      {
        new InterceptionDefinition(queryClass, "getResultList", "()Ljava/util/List;", 24832).setLabel("query"),
        new InterceptionDefinition(queryClass, "getSingleResult", "()Ljava/lang/Object;", 24832).setLabel("query"),
        new InterceptionDefinition(queryClass, "executeUpdate", "()I", 24832).setLabel("query"),
      };
  }

  @Override
  public InterceptionMethod[] getSecondaryMethods()
  {
    return new InterceptionMethod[]
      {
        new InterceptionDefinition(entityManagerClass, "merge", "(Ljava/lang/Object;)Ljava/lang/Object;", 14336).setLabel("origin").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(entityManagerClass, "remove", "(Ljava/lang/Object;)V", 24576).setLabel("operation_5").setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition(entityManagerClass, "persist", "(Ljava/lang/Object;)V", 24576).setLabel("operation_6").setEnterParameterIndices(new int[]{0}),
      };
  }
}
