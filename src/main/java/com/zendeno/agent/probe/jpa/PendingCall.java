/*
 * Baseline for one batch call: the session, the batch writing mechanism and its row count when
 * pushed.
 */
package com.zendeno.agent.probe.jpa;

class PendingCall
{
  Object session;
  Object mechanism;
  int rowCount;

  PendingCall(Object session, Object mechanism, int rowCount)
  {
    this.session = session;
    this.mechanism = mechanism;
    this.rowCount = rowCount;
  }
}
