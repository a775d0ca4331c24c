package com.zendeno.agent.util.reflection;

import java.lang.reflect.Constructor;

public class ConstructorWrapper {

  public final Constructor constructor;

  public ConstructorWrapper(Constructor constructor) {
    this.constructor = constructor;
  }
}
