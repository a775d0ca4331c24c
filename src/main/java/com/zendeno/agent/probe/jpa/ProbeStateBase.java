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
  Class firstClass = unresolvedClass;
  Class secondClass = unresolvedClass;
  Field keyField = unresolvedField;
  Field typeField = unresolvedField;
  Field valueField = unresolvedField;
  Field countField = unresolvedField;
  Field flagsField = unresolvedField;
  Field indexField = unresolvedField;
  Field stateField = unresolvedField;
  Method nameMethod = unresolvedMethod;
  Field labelField = unresolvedField;
  Method sizeMethod = unresolvedMethod;

  CriteriaRenderer helper = new CriteriaRenderer();
}
