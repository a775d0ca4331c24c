package com.zendeno.agent.util;

/**
 * Implemented by the compiled script classes (public, with a public no-arg constructor).
 */
public interface Script
{
  /**
   * @param args the script's arguments, or null when it takes none
   */
  Object evaluate(Object[] args) throws Throwable;
}
