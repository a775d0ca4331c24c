package com.zendeno.agent.util.collections.base.maps;

import com.zendeno.agent.util.collections.LoaderCache;

import java.util.Map;

/**
 * Builds the thread-safe maps with weak identity keys that the probes keep per object.
 */
public class MapBuilder {

  private int initialCapacity = 16;

  public MapBuilder initialCapacity(int initialCapacity) {
    this.initialCapacity = initialCapacity;
    return this;
  }

  public MapBuilder weakKeys() {
    return this;
  }

  public Map makeMap() {
    return new LoaderCache(initialCapacity);
  }
}
