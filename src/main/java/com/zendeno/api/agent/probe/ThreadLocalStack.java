/*
 * Keeps a separate last-in-first-out list for each thread. push appends to the end of the calling
 * thread's ArrayList, and pop and peek work on its last element, so one thread never sees another
 * thread's entries.
 */
package com.zendeno.api.agent.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack that is kept separately for each thread.
 */
public class ThreadLocalStack {

    private ThreadLocal stack;

    public ThreadLocalStack() {
        this.stack = new ThreadLocal() {
            protected ArrayList initialValue() {
                return new ArrayList();
            }
        };
    }

    public void push(Object object) {
        ArrayList arrayList = (ArrayList) stack.get();
        arrayList.add(object);
    }

    public Object pop() {
        List arrayList = (List) stack.get();
        // On an empty stack size() - 1 is -1, so this throws IndexOutOfBoundsException. Check
        // isEmpty before calling it; peek fails the same way.
        return arrayList.remove(arrayList.size() - 1);
    }

    public Object peek() {
        List arrayList = (List) stack.get();
        return arrayList.get(arrayList.size() - 1);
    }

    public int size() {
        return ( (ArrayList)stack.get() ).size();
    }

    public List getList() {
        return (List)stack.get();
    }

    /**
     * Returns whether the size of the stack is 0.
     * @return size == 0
     */
    public boolean isEmpty() {
        return size() == 0;
    }
}
