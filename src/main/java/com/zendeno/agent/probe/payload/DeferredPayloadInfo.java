/*
 * A wrapped payload with an extra long value and a compact writer that emits only one time bucket
 * for itself and its secondaries. Deferral is shown by a negative call tree id, which setDeferred
 * produces.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class DeferredPayloadInfo extends WrappedPayloadInfo
		{
	private long value;

	public DeferredPayloadInfo(BasePayloadInfo payload) {
		super(payload);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	/**
	 * Layout: int descriptor id, int count and long time of the chosen type, then each secondary
	 * as true, int type, int descriptor id, int count and long time, ended by false. This payload
	 * and each secondary need a Descriptor, since getId is called on it directly. Every descriptor
	 * written is also added to descriptorSet.
	 */
	public void writeTo(DataOutputStream stream, int timeType, Set descriptorSet) throws IOException {
		Descriptor descriptor = getZendeNoDescriptor();
		descriptorSet.add(descriptor);
		stream.writeInt(descriptor.getId());
		stream.writeInt(count);
		stream.writeLong(getTime(timeType));
		Collection secondaries = getSecondaryPayloads();
		if (secondaries != null) {
			for (Iterator it = secondaries.iterator(); it.hasNext(); ) {
				BasePayloadInfo secondary = (BasePayloadInfo) it.next();
				stream.writeBoolean(true);
				stream.writeInt(secondary.getType());

				Descriptor secondaryDescriptor = secondary.getZendeNoDescriptor();
				stream.writeInt(secondaryDescriptor.getId());
				stream.writeInt(secondary.getCount());
				stream.writeLong(secondary.getTime(timeType));
				descriptorSet.add(secondaryDescriptor);
			}
		}
		stream.writeBoolean(false);
	}


	public boolean isDeferred() {
		// True after setDeferred has negated a positive call tree id.
		return getCallTreeId() < 0;
	}
}
