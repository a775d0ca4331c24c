package com.zendeno.agent.util.common.collections;

/**
 * The ids recorded by a ProbeRecorder, one entry per record, in order.
 */
public interface Histogram {

  void increment(int id);

  /** @return an int[] of the recorded ids */
  Object toArray();
}
