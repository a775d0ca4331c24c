package com.zendeno.agent.util.reflection;

import java.lang.reflect.Method;

public class MethodWrapper {

  public final Method method;

  public MethodWrapper(Method method) {
    this.method = method;
  }

  public Object invoke(Object owner, Object... args) {
    if(method == null) {
      return null;
    }
    try {
      return method.invoke(owner, args);
    } catch(Throwable e) {
      return null;
    }
  }
}
