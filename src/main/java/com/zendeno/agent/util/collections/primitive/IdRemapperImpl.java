package com.zendeno.agent.util.collections.primitive;

import java.util.HashMap;

public class IdRemapperImpl implements IdRemapper {

  private final HashMap ids = new HashMap();

  public void put(int oldId, int newId) {
    ids.put(Integer.valueOf(oldId), Integer.valueOf(newId));
  }

  public int get(int oldId) {
    Integer newId = (Integer)ids.get(Integer.valueOf(oldId));
    return newId == null ? 0 : newId.intValue();
  }
}
