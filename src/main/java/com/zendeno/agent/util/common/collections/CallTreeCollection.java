package com.zendeno.agent.util.common.collections;

/**
 * The ids of the call trees that have already been transmitted.
 */
public interface CallTreeCollection {

  boolean isStored(int id);

  void clear();
}
