package com.zendeno.agent.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map with weak identity keys (class loaders, entities, ...) and a null key. Entries whose key has
 * been collected are dropped whenever the map is touched; the listener, if any, gets their values.
 */
public class LoaderCache extends AbstractMap {

  private final HashMap entries;
  private final ReferenceQueue queue = new ReferenceQueue();
  private EntryListener listener;
  private boolean hasNullKey;
  private Object nullValue;

  public LoaderCache() {
    this(16);
  }

  public LoaderCache(int initialCapacity) {
    entries = new HashMap(initialCapacity);
  }

  /**
   * Returns this map, telling the listener about the values of collected keys from now on.
   */
  public Map withListener(EntryListener listener) {
    this.listener = listener;
    return this;
  }

  public synchronized Object get(Object key) {
    expungeStaleEntries();
    if(key == null) {
      return nullValue;
    }
    return entries.get(new Key(key, null));
  }

  public synchronized boolean containsKey(Object key) {
    expungeStaleEntries();
    if(key == null) {
      return hasNullKey;
    }
    return entries.containsKey(new Key(key, null));
  }

  public synchronized Object put(Object key, Object value) {
    expungeStaleEntries();
    if(key == null) {
      Object old = nullValue;
      hasNullKey = true;
      nullValue = value;
      return old;
    }
    return entries.put(new Key(key, queue), value);
  }

  public synchronized Object remove(Object key) {
    expungeStaleEntries();
    if(key == null) {
      Object old = nullValue;
      hasNullKey = false;
      nullValue = null;
      return old;
    }
    return entries.remove(new Key(key, null));
  }

  public synchronized void clear() {
    expungeStaleEntries();
    entries.clear();
    hasNullKey = false;
    nullValue = null;
  }

  public synchronized int size() {
    expungeStaleEntries();
    return entries.size() + (hasNullKey ? 1 : 0);
  }

  public Set entrySet() {
    return new AbstractSet() {
      public Iterator iterator() {
        return liveEntries().iterator();
      }

      public int size() {
        return LoaderCache.this.size();
      }
    };
  }

  // the entries whose key is still alive, copied so that they can be walked without the lock
  private synchronized List liveEntries() {
    expungeStaleEntries();
    List list = new ArrayList(entries.size() + 1);
    if(hasNullKey) {
      list.add(new SimpleEntry(null, nullValue));
    }
    for(Iterator it = entries.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      Object key = ((Key)entry.getKey()).get();
      if(key != null) {
        list.add(new SimpleEntry(key, entry.getValue()));
      }
    }
    return list;
  }

  private void expungeStaleEntries() {
    Reference ref;
    while((ref = queue.poll()) != null) {
      Object value = entries.remove(ref);
      if(listener != null && value != null) {
        listener.onEntryExpunged(value);
      }
    }
  }

  private static final class Key extends WeakReference {
    private final int hash;

    Key(Object referent, ReferenceQueue queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if(o == this) {
        return true;
      }
      Object referent = get();
      return referent != null && o instanceof Key && ((Key)o).get() == referent;
    }
  }
}
