package com.zendeno.agent.util.common.collections;

import com.zendeno.agent.util.collections.primitive.LongIterator;

/**
 * The values recorded by a ProbeRecorder, one entry per record, in order.
 */
public interface Counter {

  void add(long value);

  int size();

  LongIterator iterator();
}
