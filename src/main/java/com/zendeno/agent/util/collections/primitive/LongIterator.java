package com.zendeno.agent.util.collections.primitive;

public interface LongIterator {

  boolean hasNext();

  long next();
}
