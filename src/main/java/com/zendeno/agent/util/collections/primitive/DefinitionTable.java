package com.zendeno.agent.util.collections.primitive;

import java.util.Collection;
import java.util.HashMap;

/**
 * Int-keyed map of definitions. The registries fill a copy and then publish it in place of the old
 * one, so a published table is only read.
 */
public class DefinitionTable implements DefinitionMap {

  private final HashMap entries;

  public DefinitionTable() {
    entries = new HashMap();
  }

  public DefinitionTable(DefinitionMap other) {
    entries = new HashMap(((DefinitionTable)other).entries);
  }

  public Object put(int id, Object value) {
    return entries.put(Integer.valueOf(id), value);
  }

  public Object get(int id) {
    return entries.get(Integer.valueOf(id));
  }

  public Object getById(int id) {
    return get(id);
  }

  public Collection values() {
    return entries.values();
  }

  public int size() {
    return entries.size();
  }
}
