package com.zendeno.agent.util.collections;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The closed control objects that still have to be written, oldest first. When the capacity is
 * reached the oldest one is dropped; a capacity of 0 keeps all.
 */
public class PendingQueue extends AbstractCollection {

  private final ArrayDeque elements = new ArrayDeque();
  private int capacity;

  public PendingQueue() {
    this(Integer.MAX_VALUE);
  }

  public PendingQueue(int capacity) {
    this.capacity = capacity;
  }

  public boolean add(Object o) {
    elements.addLast(o);
    trim();
    return true;
  }

  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
    trim();
  }

  private void trim() {
    while(capacity > 0 && elements.size() > capacity) {
      elements.removeFirst();
    }
  }

  public Iterator iterator() {
    return elements.iterator();
  }

  public int size() {
    return elements.size();
  }
}
