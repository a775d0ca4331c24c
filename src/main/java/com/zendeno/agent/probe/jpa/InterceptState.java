/*
 * Per-thread state of the entity call being intercepted: its entity, its current operation
 * payload, and its flush flags.
 */
package com.zendeno.agent.probe.jpa;

class InterceptState {
  Object entity;
  OperationPayload currentOperation;
  boolean flushed;
  boolean pending;

  public void set(Object pEntity, OperationPayload pOperation) {
    this.entity = pEntity;
    this.currentOperation = pOperation;
    this.flushed = false;
  }
}
