package com.zendeno.agent.util.collections.primitive;

import java.util.Collection;

/**
 * A map from int ids to definitions.
 */
public interface DefinitionMap {

  Object put(int id, Object value);

  Object get(int id);

  Object getById(int id);

  Collection values();

  int size();
}
