package com.zendeno.agent.util.collections.primitive;

public interface IdFilter {

  boolean contains(long id);
}
