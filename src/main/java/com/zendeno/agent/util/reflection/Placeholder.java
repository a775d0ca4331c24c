package com.zendeno.agent.util.reflection;

/**
 * Holds the field and method that ContextualBase takes as its "still unresolved" sentinels.
 */
public class Placeholder {

  public Object a;

  public void a() {
  }
}
