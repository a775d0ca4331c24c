package com.zendeno.agent.util.collections;

/**
 * Told about the value of a LoaderCache entry whose key has been collected.
 */
public interface EntryListener<T> {

  void onEntryExpunged(T value);
}
