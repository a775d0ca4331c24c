/*
 * Holds reflective class, field and method handles, each starting at a ContextualBase sentinel,
 * plus one CriteriaRenderer created with every instance; it declares no methods of its own.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.reflection.ContextualBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProbeStateBase extends ContextualBase
{
  Class entityActionClass = unresolvedClass;
  Class collectionActionClass = unresolvedClass;
  Field entityField = unresolvedField;
  Field entityNameField = unresolvedField;
  Field instanceField = unresolvedField;
  Field collectionField = unresolvedField;
  Field collectionRoleField = unresolvedField;
  Field collectionUpdateField = unresolvedField;
  Field collectionRecreateField = unresolvedField;
  Method getEntityMethod = unresolvedMethod;
  Field loaderEntityNameField = unresolvedField;
  Method queryStringMethod = unresolvedMethod;

  CriteriaRenderer criteriaRenderer = new CriteriaRenderer();
}
