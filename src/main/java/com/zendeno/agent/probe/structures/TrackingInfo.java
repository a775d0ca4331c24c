/*
 * Holds how a tracked probe value is described: a list of description strings, the kind of object
 * tracked and the value type shown. write and read move these over a binary stream as a
 * count-prefixed string list followed by two integer codes. The static helpers translate
 * ProbeObjectType and ProbeValueType to and from those codes. The no-argument form starts as
 * HOTSPOT and COUNT with no descriptions.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class TrackingInfo {

    /**
     * Wire codes for ProbeObjectType; getObjectTypeIntValue and getObjectTypeFromIntValue must
     * keep the same pairing.
     */
    static final int OBJECT_TYPE_CONTROL_OBJECT_ID = 1;
    static final int OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION = 2;
    static final int OBJECT_TYPE_HOTSPOT = 3;

    /**
     * Wire codes for ProbeValueType; code 1 stands for ProbeValueType.TIMES.
     */
    static final int VALUE_TYPE_AVERAGE = 1;
    static final int VALUE_TYPE_COUNT = 2;
    static final int VALUE_TYPE_THROUGHPUT = 3;

    /**
     * Null until set by the constructor, a setter or read; write needs it non-null to take its
     * length.
     */
    private String[] descriptions;
    private ProbeObjectType objectType = ProbeObjectType.HOTSPOT;
    private ProbeValueType valueType = ProbeValueType.COUNT;

    public TrackingInfo() {
    }

    /**
     * Unlike the setters, this constructor rejects a null for any of the three values.
     */
    public TrackingInfo(String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        if (descriptions == null) {
            throw new IllegalArgumentException("description is null");
        }
        if (objectType == null) {
            throw new IllegalArgumentException("objectType is null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("valueType is null");
        }
        this.descriptions = descriptions;
        this.objectType = objectType;
        this.valueType = valueType;
    }

    /**
     * Layout is the description count, each description as modified UTF-8, then the object type
     * code and then the value type code; read consumes the same sequence.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(descriptions.length);
        for (int i = 0; i < descriptions.length; i++) {
            out.writeUTF(descriptions[i]);
        }
        out.writeInt(getObjectTypeIntValue(objectType));
        out.writeInt(getValueTypeIntValue(valueType));
    }

    /**
     * Overwrites this instance's fields in place. protocolVersion is not consulted, and an unknown
     * code throws IllegalArgumentException after descriptions has already been replaced.
     */
    public void read(DataInput input, int protocolVersion) throws IOException {
        int count = input.readInt();
        descriptions = new String[count];
        for (int i = 0; i < count; i++) {
            descriptions[i] = input.readUTF();
        }
        objectType = getObjectTypeFromIntValue(input.readInt());
        valueType = getValueTypeFromIntValue(input.readInt());
    }

    /**
     * Returns the array held by this object, so changes to it affect equals, hashCode and later
     * writes.
     */
    public String[] getDescriptions() {
        return descriptions;
    }

    public ProbeObjectType getObjectType() {
        return objectType;
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    public void setDescriptions(String[] descriptions) {
        this.descriptions = descriptions;
    }

    public void setObjectType(ProbeObjectType objectType) {
        this.objectType = objectType;
    }

    public void setValueType(ProbeValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        return "TrackingInfo{" + "description=" + (descriptions == null ? null : Arrays.asList(descriptions))
            + ", objectType=" + objectType + ", valueType=" + valueType + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TrackingInfo that = (TrackingInfo) o;

        // Arrays.equals compares descriptions element by element and treats two null arrays as
        // equal.
        if (!Arrays.equals(descriptions, that.descriptions)) {
            return false;
        }
        if (objectType != null ? !objectType.equals(that.objectType) : that.objectType != null) {
            return false;
        }
        if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes by element content, which matches the element-wise equals.
        int result = descriptions != null ? Arrays.hashCode(descriptions) : 0;
        result = 31 * result + (objectType != null ? objectType.hashCode() : 0);
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        return result;
    }

    /**
     * Code 1 decodes to TIMES and getValueTypeIntValue maps back the other way, so each of the
     * three values survives a round trip.
     */
    public static ProbeValueType getValueTypeFromIntValue(int valueType) {
        switch (valueType) {
        case VALUE_TYPE_AVERAGE:
            return ProbeValueType.TIMES;
        case VALUE_TYPE_COUNT:
            return ProbeValueType.COUNT;
        case VALUE_TYPE_THROUGHPUT:
            return ProbeValueType.THROUGHPUT;
        default:
            throw new IllegalArgumentException("unknown value type " + valueType);
        }
    }

    public static int getValueTypeIntValue(ProbeValueType valueType) {
        if (valueType == ProbeValueType.TIMES) {
            return VALUE_TYPE_AVERAGE;
        } else if (valueType == ProbeValueType.COUNT) {
            return VALUE_TYPE_COUNT;
        } else if (valueType == ProbeValueType.THROUGHPUT) {
            return VALUE_TYPE_THROUGHPUT;
        } else {
            throw new IllegalArgumentException("unknown value type " + valueType);
        }
    }

    /**
     * Decodes 1, 2 and 3 to CONTROL_OBJECT_FROM_ID, CONTROL_OBJECT_FROM_DESCRIPTION and HOTSPOT,
     * the inverse of getObjectTypeIntValue; other codes throw.
     */
    public static ProbeObjectType getObjectTypeFromIntValue(int objectType) {
        switch (objectType) {
        case OBJECT_TYPE_CONTROL_OBJECT_ID:
            return ProbeObjectType.CONTROL_OBJECT_FROM_ID;
        case OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION:
            return ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION;
        case OBJECT_TYPE_HOTSPOT:
            return ProbeObjectType.HOTSPOT;
        default:
            throw new IllegalArgumentException("unknown object type " + objectType);
        }
    }

    public static int getObjectTypeIntValue(ProbeObjectType objectType) {
        if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            return OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION;
        } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            return OBJECT_TYPE_CONTROL_OBJECT_ID;
        } else if (objectType == ProbeObjectType.HOTSPOT) {
            return OBJECT_TYPE_HOTSPOT;
        } else {
            throw new IllegalArgumentException("unknown object type " + objectType);
        }
    }

}
