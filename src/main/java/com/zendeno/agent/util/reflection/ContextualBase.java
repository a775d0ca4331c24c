/*
 * Gives subclasses lazy reflection: a class, method or field slot starts as one of the unresolved
 * sentinels. Each resolve method looks the member up by name only while the slot still holds the
 * sentinel, and otherwise returns it unchanged. The result is not stored here, so callers must
 * assign it back to keep it. The access helpers treat null or a sentinel as absent and turn any
 * failure into null.
 */
package com.zendeno.agent.util.reflection;

import com.zendeno.agent.util.logging.MessageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ContextualBase {

  // Sentinels marking a class, method or field that still has to be resolved
  public static final Class unresolvedClass = Placeholder.class;
  public static Method unresolvedMethod;
  public static Field unresolvedField;

  public static final Class[] emptyTypes = new Class[0];
  public static final Object[] emptyArgs = new Object[0];
  
  static {
    try {
      unresolvedField = Placeholder.class.getField("a");
    } catch(Throwable e) {
      MessageUtil.debugOut(e);
    }
    try {
      unresolvedMethod = Placeholder.class.getMethod("a");
    } catch(Throwable e) {
      MessageUtil.debugOut(e);
    }
  }

  /**
   * Returns null for a missing field, for a failed read and for a field whose value is null, so
   * callers cannot tell these cases apart.
   */
  public Object getFieldValue(Field field, Object owner) {
    if(field == null || field == unresolvedField) {
      return null;
    }
    try {
      return field.get(owner);
    } catch(Throwable e) {
      return null;
    }
  }

  /**
   * Null comes back both on any failure and for a void method, since Method.invoke yields null
   * there.
   */
  public Object invokeMethod(Method method, Object owner, Object... args) {
    if(method == null || method == unresolvedMethod) {
      return null;
    }
    try {
      return method.invoke(owner, args);
    } catch(Throwable e) {
      return null;
    }
  }

  public Object invokeNoArgs(Method method, Object owner) {
    if(method == null || method == unresolvedMethod) {
      return null;
    }
    try {
      return method.invoke(owner, emptyArgs);
    } catch(Throwable e) {
      return null;
    }
  }

  /**
   * Loads name through the class loader of context's class, so the lookup follows whichever loader
   * loaded that object; a failed load gives null.
   */
  public Class resolveClass(Class base, Object context, String name) {
    if(base == unresolvedClass) {
      return ReflectionUtil.findClassFromObject(context, name).type;
    }
    return base;
  }

  public Class resolveClassFrom(Class base, Class root, String name) {
    if(base == unresolvedClass) {
      return ReflectionUtil.findClass(root, name ).type;
    }
    return base;
  }

  public Method resolveMethod(Method baseMethod, Class baseType, String name) {
    if(baseMethod == unresolvedMethod) {
      return ReflectionUtil.findPublicMethod(baseType, name, new Class[0]).method;
    }
    return baseMethod;
  }

  public Method resolveMethodWithTypes(Method baseMethod, Class baseType, String name, Class... types) {
    if(baseMethod == unresolvedMethod) {
      return ReflectionUtil.findPublicMethod(baseType, name, types).method;
    }
    return baseMethod;
  }

  public Method resolveDeclaredMethod(Method baseMethod, Class baseType, String name) {
    if(baseMethod == unresolvedMethod) {
      return ReflectionUtil.findMethod(baseType, name, new Class[0]).method;
    }
    return baseMethod;
  }

  public Method resolveDeclaredMethodWithTypes(Method baseMethod, Class baseType, String name, Class... types) {
    if(baseMethod == unresolvedMethod) {
      return ReflectionUtil.findMethod(baseType, name, types).method;
    }
    return baseMethod;
  }

  public Field resolveField(Field baseField, Class baseType, String name) {
    if(baseField == unresolvedField) {
      return ReflectionUtil.findField(baseType, name).field;
    }
    return baseField;
  }

}
