/*
 * Current attribution record with its kind and flags; setRecord also notes whether the record's
 * label was null.
 */
package com.zendeno.agent.probe.jpa;

class RecordState
{
  NamedOrigin record;
  int kind;
  boolean useLabel;
  boolean labelMissing;

  public void setRecord(NamedOrigin record, int kind, boolean useLabel)
  {
    this.record = record;
    this.kind = kind;
    this.useLabel = useLabel;
    this.labelMissing = record.label == null;
  }

  public void clearRecord()
  {
    record = null;
  }
}
