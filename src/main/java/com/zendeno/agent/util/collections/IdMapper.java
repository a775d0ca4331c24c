package com.zendeno.agent.util.collections;

/**
 * Maps the thread and thread manager ids of a snapshot that is read to the ids of this session.
 */
public interface IdMapper {

  long map(long id);
}
