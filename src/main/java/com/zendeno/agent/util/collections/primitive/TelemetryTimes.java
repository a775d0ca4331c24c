package com.zendeno.agent.util.collections.primitive;

import com.zendeno.agent.util.common.collections.Histogram;

import java.util.Arrays;

/**
 * A growable list of int values (telemetry samples, times, ids). Callers synchronize on it.
 */
public class TelemetryTimes implements Histogram {

  private int[] values;
  private int size;

  public TelemetryTimes() {
    this(16);
  }

  public TelemetryTimes(int capacity) {
    values = new int[Math.max(capacity, 1)];
  }

  public void add(int value) {
    if(size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  public int get(int index) {
    if(index >= size) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }
    return values[index];
  }

  public int size() {
    return size;
  }

  public void clear() {
    size = 0;
  }

  public void reset() {
    clear();
  }

  public void increment(int id) {
    add(id);
  }

  public Object toArray() {
    return Arrays.copyOf(values, size);
  }
}
