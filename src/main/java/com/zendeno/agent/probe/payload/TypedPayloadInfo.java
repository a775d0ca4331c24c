/*
 * Payload record with a numeric type code that can be moved into a deferred range. readFields
 * reads the record's fixed sequence of fields from a stream, and readFromStream then replaces the
 * thread id with a remapped one. The deferred state is kept inside typeCode itself and is not a
 * separate flag.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.util.collections.IdMapper;

import java.io.DataInput;
import java.io.IOException;

public class TypedPayloadInfo extends BasePayloadInfo {
  protected int typeCode;

  // Deferred type codes are shifted below this offset
  private static final int deferredOffset = -10000;

  public TypedPayloadInfo() {
  }

  protected TypedPayloadInfo(int typeCode, Object descriptor, long threadManagerId, int count, int callTreeId) {
    super(descriptor);
    this.threadManagerId = threadManagerId;
    this.count = count;
    this.callTreeId = callTreeId;
    this.typeCode = typeCode;
  }

  /**
   * The field order must match the writer exactly. The type code is a short. From version 30 on,
   * the descriptor is an int id; before that it is a UTF name, interned before lookup.
   */
  public void readFields(DataInput dataInput, DescriptorTable descriptorTable, int version) throws IOException {
    typeCode = dataInput.readShort();
    if (version >= 30) {
      descriptor = descriptorTable.getDescriptorById(dataInput.readInt());
    } else {
      descriptor = descriptorTable.getDescriptorByName(dataInput.readUTF().intern());
    }
    count = dataInput.readInt();
    // The call tree id is stored as a long on the wire and truncated to int here.
    callTreeId = (int) dataInput.readLong();
    threadManagerId = dataInput.readLong();
    runnableMicro = dataInput.readLong();
    waitingMicro = dataInput.readLong();
    blockedMicro = dataInput.readLong();
    netioMicro = dataInput.readLong();
    timeStampMicro = dataInput.readLong();
  }


  public void readFromStream(ProfileDataInput dataInput, IdMapper idMapper, DescriptorTable descriptorTable, int version) throws IOException {
    readFields(dataInput, descriptorTable, version);
    // Reads one more byte, passes it to readPacked, maps the result through idMapper, and
    // overwrites the threadManagerId that readFields just set.
    setThreadManagerId(idMapper.map(dataInput.readPacked(dataInput.readByte())));
  }

  @Override
  public int getType() {
    // Undoes the shift from setDeferred. For example, a stored value of -10003 returns -3.
    if (isDeferred()) {
      return typeCode - deferredOffset;
    }
    return typeCode;
  }

  @Override
  public void  setDeferred() {
    // Only negative codes above -10000 are shifted, so -3 becomes -10003. Positive codes never
    // become deferred, and a second call does nothing because the value is already below the
    // offset.
    if (typeCode < 0 && typeCode > deferredOffset) {
      typeCode += deferredOffset;
    }
  }

  public boolean isDeferred() {
    return typeCode < deferredOffset;
  }

  @Override
  public boolean equals(Object o) {
    // Adds a check that both sides share the same deferred state on top of the parent's
    // comparison.
    return super.equals(o) && ((TypedPayloadInfo) o).isDeferred() == isDeferred();
  }
}
