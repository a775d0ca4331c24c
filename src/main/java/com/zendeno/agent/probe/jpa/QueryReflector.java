/*
 * Per-thread holder that EclipseLinkProbe reaches through getQueryReflector. It keeps the RecordState
 * used to attribute SQL, the stack of pending batch baselines and the call being executed. It also
 * keeps reflective handles to provider classes, methods and fields. Every handle starts at a
 * ContextualBase sentinel that the resolve methods replace.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.agent.util.reflection.ContextualBase;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.agent.util.reflection.TypeMatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class QueryReflector extends ContextualBase
{
  RecordState state = new RecordState();
  ObjectStack pendingCalls = new ObjectStack();
  Object target;

  Class modifyQueryClass = unresolvedClass;
  Method getObjectMethod = unresolvedMethod;
  Method attributeNameMethod = unresolvedMethod;
  Field parametersField = unresolvedField;
  Field sqlStringsField = unresolvedField;
  Method databaseQueryMethod = unresolvedMethod;
  Method jpqlStringMethod = unresolvedMethod;
  Method sqlStringMethod = unresolvedMethod;

  void resolveModifyQuery(Object query)
  {
    modifyQueryClass = resolveClass(modifyQueryClass, query, "org.eclipse.persistence.queries.ObjectLevelModifyQuery");
    getObjectMethod = resolveMethod(getObjectMethod, modifyQueryClass, "getObject");
  }

  void resolveDatabaseQuery(Class cls)
  {
    databaseQueryMethod = resolveMethod(databaseQueryMethod, cls, "getDatabaseQueryInternal");
    TypeMatcher matcher = null;
    // Identity comparison with the sentinel keeps each lookup from repeating, and a DatabaseQuery
    // matcher found here is reused for the SQL string method in the same call.
    if (jpqlStringMethod == unresolvedMethod)
    {
      matcher = ReflectionUtil.findClass(cls, "org.eclipse.persistence.queries.DatabaseQuery");
      jpqlStringMethod = ReflectionUtil.findMethodFromHolder(matcher, "getJPQLString", new Class[0]).method;
    }
    if (sqlStringMethod == unresolvedMethod)
    {
      if (matcher == null) matcher = ReflectionUtil.findClass(cls, "org.eclipse.persistence.queries.DatabaseQuery");
      sqlStringMethod = ReflectionUtil.findMethodFromHolder(matcher, "getSQLString", new Class[0]).method;
    }
  }

  /**
   * Reads the executor's sqlStrings field, resolved against accessorClass, as an ArrayList;
   * getParameters does the same for parameters, and countRows uses their sizes as batch row
   * counts.
   */
  public ArrayList getSqlStrings(Class accessorClass, Object executor)
  {
    sqlStringsField = resolveField(sqlStringsField, accessorClass, "sqlStrings");
    return (ArrayList) getFieldValue(sqlStringsField, executor);
  }

  public ArrayList getParameters(Class accessorClass, Object executor)
  {
    parametersField = resolveField(parametersField, accessorClass, "parameters");
    return (ArrayList) getFieldValue(parametersField, executor);
  }
}
