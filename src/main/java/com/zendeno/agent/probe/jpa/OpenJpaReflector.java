/*
 * Per-thread holder that OpenJpaProbe reaches through getOpenJpaReflector. It keeps reflective
 * handles to OpenJPA's query, state manager and row classes; every handle starts at a
 * ContextualBase sentinel that the resolve methods replace on first use.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.reflection.ContextualBase;

import java.lang.reflect.Method;

public class OpenJpaReflector extends ContextualBase
{
  Class queryClass = unresolvedClass;
  Class stateManagerClass = unresolvedClass;
  Class rowClass = unresolvedClass;
  Method queryStringMethod = unresolvedMethod;
  Method languageMethod = unresolvedMethod;
  Method managedInstanceMethod = unresolvedMethod;
  Method primaryKeyMethod = unresolvedMethod;
  Method actionMethod = unresolvedMethod;

  String getQueryString(Object query)
  {
    queryClass = resolveClass(queryClass, query, "org.apache.openjpa.kernel.QueryImpl");
    queryStringMethod = resolveMethod(queryStringMethod, queryClass, "getQueryString");
    return (String) invokeNoArgs(queryStringMethod, query);
  }

  String getLanguage(Object query)
  {
    queryClass = resolveClass(queryClass, query, "org.apache.openjpa.kernel.QueryImpl");
    languageMethod = resolveMethod(languageMethod, queryClass, "getLanguage");
    return (String) invokeNoArgs(languageMethod, query);
  }

  /**
   * The entity a state manager stands for, or null when there is none.
   */
  Object getManagedInstance(Object stateManager)
  {
    if (stateManager == null) return null;
    stateManagerClass = resolveClass(stateManagerClass, stateManager, "org.apache.openjpa.kernel.OpenJPAStateManager");
    managedInstanceMethod = resolveMethod(managedInstanceMethod, stateManagerClass, "getManagedInstance");
    return invokeNoArgs(managedInstanceMethod, stateManager);
  }

  /**
   * The entity whose primary key a row is written for; null for rows without one, such as join
   * table rows.
   */
  Object getRowEntity(Object row)
  {
    resolveRow(row);
    return getManagedInstance(invokeNoArgs(primaryKeyMethod, row));
  }

  /**
   * Maps the row's action (Row.ACTION_UPDATE 0, ACTION_INSERT 1, ACTION_DELETE 2) to the JpaProbe
   * operation; any other action counts as an update.
   */
  int getRowOperation(Object row)
  {
    resolveRow(row);
    Object action = invokeNoArgs(actionMethod, row);
    if (action instanceof Integer)
    {
      switch (((Integer) action).intValue())
      {
        case 1: return JpaProbe.INSERT;
        case 2: return JpaProbe.REMOVE;
      }
    }
    return JpaProbe.UPDATE;
  }

  private void resolveRow(Object row)
  {
    rowClass = resolveClass(rowClass, row, "org.apache.openjpa.jdbc.sql.RowImpl");
    primaryKeyMethod = resolveMethod(primaryKeyMethod, rowClass, "getPrimaryKey");
    actionMethod = resolveMethod(actionMethod, rowClass, "getAction");
  }
}
