/*
 * Payload origin carrying its own label, which startOperation uses instead of a class name.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.structures.PayloadOrigin;

public class NamedOrigin
  extends PayloadOrigin {
  String label;

  public NamedOrigin(PayloadOrigin original, String label) {
    super(original);
    this.label = label;
  }
}
