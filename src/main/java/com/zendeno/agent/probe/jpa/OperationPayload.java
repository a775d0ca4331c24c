/*
 * Composite payload for one JPA operation; its description is the operation's name followed by a
 * label, and its operation code selects the event type when emitted.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.PayloadOrigin;

class OperationPayload
  extends com.zendeno.agent.probe.payload.CompositePayloadInfo {
  int operation;

  public OperationPayload(ProbeInterceptorContext pContext, String pName, int pOperation, PayloadOrigin pOrigin) {
    super(pContext, JpaProbe.staticMetaData.getOperationName(pOperation)
        + pName, pOrigin);
    this.operation = pOperation;
  }


  public void updateDescription(ProbeInterceptorContext contextImpl, String name) {
    setDescription(contextImpl, JpaProbe.staticMetaData.getOperationName(this.operation) + name);
  }

  @Override
  public int getType() {
    return -14;
  }

  /**
   * Strips the operation-name prefix from the description, leaving only the label given at
   * construction or in updateDescription. A description shorter than that prefix is returned
   * whole.
   */
  public String getDescriptionSuffix() {
    String description = getDescription();
    int prefixLength = JpaProbe.staticMetaData.getOperationName(this.operation).length();
    return (description.length() >= prefixLength) ? description.substring(prefixLength) : description;
  }
}
