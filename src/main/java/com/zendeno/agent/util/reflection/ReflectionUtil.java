/*
 * Looks up classes, fields, methods and constructors by name, turning a miss into a wrapper whose
 * member is null instead of an exception. The public find methods wrap package-private workers in
 * small PrivilegedAction classes, run them through AccessController.doPrivileged, then cast the
 * Object result back. There are two search styles. The public-member lookups use getMethod and
 * getConstructor. The hierarchy lookups walk declared members from a class up through its
 * superclasses and make the match accessible.
 */
package com.zendeno.agent.util.reflection;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;

public class ReflectionUtil {

  public static final Class[] noTypes = new Class[0];
  public static final Object[] noArgs = new Object[0];

  public static TypeMatcher findClassFromObject(Object target, String name) {
    return (TypeMatcher)AccessController.doPrivileged(new ObjectClassLoadAction(target, name));
  }

  /**
   * Class.forName with initialize set to true runs the class's static initializers; any Throwable,
   * such as a missing class or a failing initializer, leaves type null, as does a null target.
   */
  static TypeMatcher loadClassFromObject(Object target, String name) {
    Class type = null;

    try {
      if(target != null) {
        type = Class.forName(name, true, target.getClass().getClassLoader());
      }
    } catch(Throwable e) {
    }

    return new TypeMatcher(type);
  }
  
  public static TypeMatcher findClass(Class context, String name) {
    return (TypeMatcher)AccessController.doPrivileged(new ClassForNameAction(context, name));
  }
  
  static TypeMatcher loadClass(Class context, String name) {
    Class type = null;

    try {
      if(context != null) {
        type = Class.forName(name, true, context.getClassLoader());
      }
    } catch(Throwable e) {
    }

    return new TypeMatcher(type);
  }

  public static FieldWrapper findFieldFromHolder(TypeMatcher holder, String name) {
    if(holder == null || holder.type == null) {
      return new FieldWrapper(null);
    }
    return findField(holder.type, name);
  }

  public static FieldWrapper findField(Class type, String name) {
    final Object result = AccessController.doPrivileged(new FieldLookupAction(type, name));
    return new FieldWrapper(((FieldWrapper)result).field);
  }

  /**
   * Walks from type up the superclass chain. For a field x declared only in superclass B of A, A's
   * lookup throws NoSuchFieldException, cl becomes B, and B's match ends the loop. A null type or
   * no match returns an empty wrapper.
   */
  static FieldWrapper findFieldInHierarchy(Class type, String name) {
    Field[] fields = new Field[1];

    Class cl = type;
    while( fields[0] == null && cl != null) {
      try {
        cl = getDeclaredFieldAccessible(cl, fields, name);
      }
      catch (NoSuchFieldException e) {
        cl = cl.getSuperclass();
      }
    }

    return new FieldWrapper(fields[0]);
  }

  static MethodWrapper findMethodInHierarchy(Class type, String name, Class... parameterTypes) {
    Method[] methods = new Method[1];

    Class cl = type;
    while( methods[0] == null && cl != null) {
      try {
        cl = getDeclaredMethodAccessible(cl, methods, name, parameterTypes);
      }
      catch (NoSuchMethodException e) {
        cl = cl.getSuperclass();
      }
    }

    return new MethodWrapper(methods[0]);
  }

  /**
   * On success returns type, so the caller's loop stops because fields[0] is set; if setAccessible
   * is refused, it clears the slot and returns null, which also stops the search rather than
   * trying superclasses.
   */
  private static Class getDeclaredFieldAccessible(Class type, Field[] fields, String name) throws NoSuchFieldException {
    fields[0] = type.getDeclaredField(name);
    try {
      fields[0].setAccessible(true);
    }
    catch (SecurityException e) {
      type = null;
      fields[0] = null;
    }
    return type;
  }

  private static Class getDeclaredMethodAccessible(Class type, Method[] methods, String name, Class... parameterTypes) throws NoSuchMethodException {
    methods[0] = type.getDeclaredMethod(name, parameterTypes);
    try {
      methods[0].setAccessible(true);
    }
    catch (SecurityException e) {
      type = null;
      methods[0] = null;
    }
    return type;
  }

  public static MethodWrapper findMethodFromHolder(TypeMatcher holder, String name, Class... parameterTypes) {
    if(holder == null || holder.type == null) {
      return new MethodWrapper(null);
    }
    return findPublicMethod(holder.type, name, parameterTypes);
  }

  /**
   * Unlike findMethod, this checks type for null itself; findMethod relies on
   * findMethodInHierarchy, whose loop does not run for a null type.
   */
  public static MethodWrapper findPublicMethod(Class type, String name, Class... parameterTypes) {
    if(type == null) {
      return new MethodWrapper(null);
    }
    final Object result = AccessController.doPrivileged(new PublicMethodLookupAction(type, name, parameterTypes));
    return new MethodWrapper(((MethodWrapper)result).method);
  }

  public static MethodWrapper findMethod(Class type, String name, Class... parameterTypes) {
    final Object result = AccessController.doPrivileged(new MethodLookupAction(type, name, parameterTypes));
    return new MethodWrapper(((MethodWrapper)result).method);
  }

  static MethodWrapper getPublicMethod(Class type, String name, Class... parameterTypes) {
    try {
      return new MethodWrapper(type.getMethod(name, parameterTypes));
    }
    catch (NoSuchMethodException ex) {
      return new MethodWrapper(null);
    }
  }

  public static ConstructorWrapper findConstructor(Class type, Class... parameterTypes) {
    if(type == null) {
      return new ConstructorWrapper(null);
    }
    return (ConstructorWrapper)AccessController.doPrivileged(new ConstructorLookupAction(type, parameterTypes));
  }

  static ConstructorWrapper getPublicConstructor(Class type, Class[] parameterTypes) {
    try {
      return new ConstructorWrapper(type.getConstructor(parameterTypes));
    }
    catch (NoSuchMethodException ex) {
      return new ConstructorWrapper(null);
    }
  }
  
  public static Class findTypeInHierarchy(Class base, String name) {
    Class ret = null;

    if(base == null) {
      return null;
    }
    else if(base.getName().equals(name)) {
      return base;
    }
    else {
      Class[] interfaces = base.getInterfaces();
      for(Class iface : interfaces) {
        ret = findTypeInHierarchy(iface, name);
        if(ret != null) {
          return ret;
        }
      }

      return findTypeInHierarchy(base.getSuperclass(), name);
    }
  }

  public static void printArrayListSuperInterfaces(String[] args) {
    Class alc = ArrayList.class.getSuperclass().getSuperclass();
    System.out.println(Arrays.toString(alc.getInterfaces()));
  }

  /**
   * The cast requires a Member, which Field, Method and Constructor all are; only members without
   * the public modifier get setAccessible, run under doPrivileged, and the same object is
   * returned.
   */
  public static AccessibleObject makeAccessible(AccessibleObject accessibleObject) {

    final Member member = (Member)accessibleObject;
    if(!java.lang.reflect.Modifier.isPublic(member.getModifiers())) {
      AccessController.doPrivileged(new SetAccessibleAction(accessibleObject));
    }

    return accessibleObject;
  }
}
