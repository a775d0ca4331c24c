package com.zendeno.agent.util.common.collections;

import com.zendeno.agent.util.collections.primitive.LongIterator;

import java.util.Arrays;

public class SimpleCounter implements Counter {

  private long[] values = new long[16];
  private int size;

  public void add(long value) {
    if(size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  public int size() {
    return size;
  }

  public LongIterator iterator() {
    return new LongIterator() {
      private int index;

      public boolean hasNext() {
        return index < size;
      }

      public long next() {
        return values[index++];
      }
    };
  }
}
