package com.zendeno.agent.util.collections;

import com.zendeno.agent.util.collections.primitive.DefinitionTable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The collections the probes and registries rest on. */
class CollectionsTest {

    /** Class loaders and entities as keys: by identity, null allowed, dropped when collected with the listener told. */
    @Test
    void loaderCacheHasWeakIdentityKeys() throws Exception {
        List<Object> collected = new ArrayList<>();
        Map cache = new LoaderCache().createMap(value -> collected.add(value));
        String first = new String("key");
        String second = new String("key");
        cache.put(first, "first");
        cache.put(second, "second");
        assertEquals("first", cache.get(first));
        assertEquals("second", cache.get(second));
        assertNull(cache.get("key"));
        assertFalse(cache.containsKey(null));
        cache.put(null, "for null");
        assertTrue(cache.containsKey(null));
        assertEquals("for null", cache.get(null));
        assertEquals(3, cache.size());
        assertEquals(3, cache.entrySet().size());

        second = null;
        for (int i = 0; i < 100 && collected.isEmpty(); i++) {
            System.gc();
            Thread.sleep(20);
            cache.containsKey(null); // touching the map expunges
        }
        assertEquals(List.of("second"), collected);
        assertEquals(2, cache.size());
        assertEquals("first", cache.remove(first));
        assertEquals("for null", cache.remove(null));
        assertTrue(cache.isEmpty());
    }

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

    /** Registries copy on write: a copy must not change the table it was made from. */
    @Test
    void definitionTableCopiesAreIndependent() {
        DefinitionTable table = new DefinitionTable();
        table.put(7, "seven");
        DefinitionTable copy = new DefinitionTable(table);
        copy.put(8, "eight");
        assertNull(table.get(8));
        assertEquals("seven", copy.getById(7));
        assertEquals(2, copy.size());
        assertNull(copy.get(9));
    }
}
