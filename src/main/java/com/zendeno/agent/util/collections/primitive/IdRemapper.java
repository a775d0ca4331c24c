package com.zendeno.agent.util.collections.primitive;

/**
 * Maps old ids to new ids; 0 stands for "no new id".
 */
public interface IdRemapper {

  void put(int oldId, int newId);

  int get(int oldId);
}
