package com.zendeno.agent.util.collections;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The collections the probes and registries rest on. */
class CollectionsTest {

    @Test
    void stackHoldsNullAndFailsWhenEmpty() {
        ObjectStack stack = new ObjectStack();
        assertThrows(IndexOutOfBoundsException.class, stack::pop);
        assertThrows(IndexOutOfBoundsException.class, stack::peek);
        stack.push("a");
        stack.push(null);
        assertFalse(stack.isEmpty());
        assertNull(stack.peek());
        assertNull(stack.pop());
        assertEquals("a", stack.pop());
        assertTrue(stack.isEmpty());
    }

    @Test
    void pendingQueueDropsTheOldest() {
        PendingQueue queue = new PendingQueue(3);
        for (int i = 1; i <= 5; i++) {
            queue.add(i);
        }
        assertEquals(List.of(3, 4, 5), new ArrayList<>(queue));
        queue.setCapacity(2);
        assertEquals(List.of(4, 5), new ArrayList<>(queue));
        assertEquals(2, queue.getCapacity());
    }
}
