/*
 * Baseline for one batch call: two captured objects and the row count when pushed.
 */
package com.zendeno.agent.probe.jpa;

class PendingResult
{
  Object result;
  Object original;
  int rowCount;

  PendingResult(Object result, Object original, int rowCount)
  {
    this.result = result;
    this.original = original;
    this.rowCount = rowCount;
  }
}
