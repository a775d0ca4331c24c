/*
 * Payload record whose equality and hash depend on its description and its resolved type. Because
 * it skips the parent's equals, it does not compare the deferred flag.
 */
package com.zendeno.agent.probe.payload;

public class KeyedPayloadInfo extends TypedPayloadInfo {
  @Override
  public void merge(BasePayloadInfo basePayloadInfo) {
    super.merge(basePayloadInfo);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof KeyedPayloadInfo)) {
      return false;
    } else {
      BasePayloadInfo basePayloadInfo = (BasePayloadInfo) o;
      if (!isDescriptionEqual(basePayloadInfo)) {
        return false;
      } else {
        return getType() == basePayloadInfo.getType();
      }
    }
  }

  @Override
  public int hashCode() {
    // Mixes the descriptor's string hash with getType(), which gives the same value for deferred
    // and plain records, so the hash agrees with equals.
    return 29 * (descriptor != null && descriptor.toString() != null ? descriptor.toString().hashCode() : 0) + getType();
  }
}
