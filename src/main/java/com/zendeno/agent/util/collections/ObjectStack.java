package com.zendeno.agent.util.collections;

import java.util.ArrayList;

/**
 * A stack that holds null as well; pop and peek on an empty stack throw IndexOutOfBoundsException.
 */
public class ObjectStack {

  private final ArrayList elements = new ArrayList();

  public void push(Object o) {
    elements.add(o);
  }

  public Object pop() {
    return elements.remove(elements.size() - 1);
  }

  public Object peek() {
    return elements.get(elements.size() - 1);
  }

  public boolean isEmpty() {
    return elements.isEmpty();
  }
}
