package com.zendeno.agent.util.collections.primitive;

/**
 * Lets through the ids of the given array.
 */
public class IdArrayFilter implements IdFilter {

  private final long[] ids;

  public IdArrayFilter(long[] ids) {
    this.ids = ids;
  }

  public boolean contains(long id) {
    for(long candidate : ids) {
      if(candidate == id) {
        return true;
      }
    }
    return false;
  }
}
