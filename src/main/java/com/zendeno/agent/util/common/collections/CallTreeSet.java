package com.zendeno.agent.util.common.collections;

import java.util.HashSet;

public class CallTreeSet implements CallTreeCollection {

  private final HashSet ids = new HashSet();

  public synchronized boolean isStored(int id) {
    return ids.contains(Integer.valueOf(id));
  }

  public synchronized void clear() {
    ids.clear();
  }
}
