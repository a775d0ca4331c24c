/*
 * Renders a Hibernate CriteriaImpl as a short query text: entity, restrictions, projection and
 * orderings, read through its public accessors. The handles are resolved against the class of
 * the first criteria rendered; when the entity name cannot be read the criteria's own toString
 * is returned.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.reflection.ContextualBase;

import java.lang.reflect.Method;
import java.util.Iterator;

public class CriteriaRenderer extends ContextualBase
{
  Method entityNameMethod = unresolvedMethod;
  Method projectionMethod = unresolvedMethod;
  Method expressionsMethod = unresolvedMethod;
  Method orderingsMethod = unresolvedMethod;

  public String render(Object criteria)
  {
    Class criteriaClass = criteria.getClass();
    entityNameMethod = resolveMethod(entityNameMethod, criteriaClass, "getEntityOrClassName");
    projectionMethod = resolveMethod(projectionMethod, criteriaClass, "getProjection");
    expressionsMethod = resolveMethod(expressionsMethod, criteriaClass, "iterateExpressionEntries");
    orderingsMethod = resolveMethod(orderingsMethod, criteriaClass, "iterateOrderings");

    Object entityName = invokeNoArgs(entityNameMethod, criteria);
    if (entityName == null)
    {
      return criteria.toString();
    }
    StringBuffer buffer = new StringBuffer();
    Object projection = invokeNoArgs(projectionMethod, criteria);
    if (projection != null)
    {
      buffer.append("select ").append(projection).append(' ');
    }
    buffer.append("from ").append(entityName);
    append(buffer, (Iterator) invokeNoArgs(expressionsMethod, criteria), " where ", " and ");
    append(buffer, (Iterator) invokeNoArgs(orderingsMethod, criteria), " order by ", ", ");
    return buffer.toString();
  }

  private static void append(StringBuffer buffer, Iterator entries, String prefix, String separator)
  {
    if (entries == null)
    {
      return;
    }
    String next = prefix;
    while (entries.hasNext())
    {
      buffer.append(next).append(entries.next());
      next = separator;
    }
  }
}
