/*
 * Encodes and decodes the fixed header for event metadata: an event type id, the additional data
 * count, the additional control object count and a secondary payloads flag. The static write takes
 * these from a MetaDataImpl, and the constructor reads them back in the same order.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.EventKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetaDataHeader {
    private EventKind eventType;
    private int additionalDataCount;
    private int additionalControlCount;
    private boolean secondaryPayloads;

    public static void write(MetaDataImpl metaData, DataOutput output) throws IOException {
        // A null metadata still writes all four fields, as the default event kind with zero counts
        // and false, so a reader sees the same layout either way.
        if (metaData == null) {
            output.writeInt(MetaDataImpl.getEventTypeId(EventKind.DEFAULT));
            output.writeInt(0);
            output.writeInt(0);
            output.writeBoolean(false);
        } else {
            output.writeInt(MetaDataImpl.getEventTypeId(metaData.getEventType()));
            output.writeInt(metaData.getAdditionalData().size());
            output.writeInt(metaData.getAdditionalControlObjectData().size());
            output.writeBoolean(metaData.isSecondaryPayloads());
        }
    }

    public MetaDataHeader(DataInput input, int protocolVersion) throws IOException {
        eventType = MetaDataImpl.getEventTypeById(input.readInt());
        additionalDataCount = input.readInt();
        additionalControlCount = input.readInt();
        // Streams older than protocol 32 carry no flag byte, so secondaryPayloads stays false for
        // them, while write always emits that byte.
        if (protocolVersion >= 32) {
            secondaryPayloads = input.readBoolean();
        }
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public EventKind getEventType() {
        return eventType;
    }

    public int getAdditionalDataCount() {
        return additionalDataCount;
    }

    public int getAdditionalControlObjectCount() {
        return additionalControlCount;
    }

}
