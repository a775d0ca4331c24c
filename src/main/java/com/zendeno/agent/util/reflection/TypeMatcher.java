/*
 * Wraps a possibly null Class; both checks return false instead of throwing when the type is
 * missing.
 */
package com.zendeno.agent.util.reflection;

public class TypeMatcher {

  public final Class type;

  public TypeMatcher(Class type) {
    this.type = type;
  }

  public boolean isInstance(Object target) {
    return type != null && type.isInstance(target);
  }

  public boolean isAssignableFrom(Class other) {
    return type != null && type.isAssignableFrom(other);
  }

}
