/*
 * Reads a typed payload from a profile stream, then a run of keyed secondary payloads, each
 * preceded by a true flag.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.util.collections.IdMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TypedCompositePayloadInfo extends TypedPayloadInfo {
  private List secondaryList;

  @Override
  public void readFromStream(ProfileDataInput dataInput, IdMapper idMapper, DescriptorTable descriptorTable, int version) throws IOException {
    super.readFromStream(dataInput, idMapper, descriptorTable, version);
    // A false flag ends the run; the list is created only on the first entry.
    while (dataInput.readBoolean()) {
      if (secondaryList == null) {
        secondaryList = new ArrayList();
      }
      KeyedPayloadInfo keyedPayloadInfo = new KeyedPayloadInfo();
      keyedPayloadInfo.readFields(dataInput, descriptorTable, version);
      secondaryList.add(keyedPayloadInfo);
    }
  }

  @Override
  public Collection getSecondaryPayloads() {
    // Null when no secondary payload was read.
    return secondaryList;
  }
}
