package com.zendeno.agent.util.reflection;

import java.lang.reflect.Field;

public class FieldWrapper {

  public final Field field;

  public FieldWrapper(Field field) {
    this.field = field;
  }

  public Object get(Object owner) {
    try {
      return field.get(owner);
    } catch(IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  public void set(Object owner, Object value) {
    try {
      field.set(owner, value);
    } catch(IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
