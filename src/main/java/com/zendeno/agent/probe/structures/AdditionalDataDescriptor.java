/*
 * Describes one named extra data field of a probe event by its DataType and a nested flag, and
 * serialises it to a binary stream. The type id constants give each DataType a fixed integer for
 * the wire, and toTypeId and fromTypeId translate in both directions. write emits the fields, and
 * the static read rebuilds them in the same order through the private constructor.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdditionalDataDescriptor {
    /**
     * Ids 0 and 1 have no DataType counterpart: toTypeId never yields them and fromTypeId throws
     * on them, so only ids 2 to 9 appear in descriptors written here.
     */
    public static final int TYPE_ID_END = 0;
    public static final int TYPE_ID_NULL = 1;
    public static final int TYPE_ID_OBJECT = 2;
    public static final int TYPE_ID_STRING = 3;
    public static final int TYPE_ID_INTERNED_STRING = 4;
    public static final int TYPE_ID_BOOLEAN = 5;
    public static final int TYPE_ID_INT = 6;
    public static final int TYPE_ID_LONG = 7;
    public static final int TYPE_ID_FLOAT = 8;
    public static final int TYPE_ID_DOUBLE = 9;
    private String name;
    private DataType dataType;
    private boolean nested;

    /**
     * Used only by read, which fills the fields directly after decoding them.
     */
    private AdditionalDataDescriptor() {
    }

    public AdditionalDataDescriptor(String name, DataType dataType, boolean nested) {
        this.name = name;
        this.dataType = dataType;
        this.nested = nested;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNested() {
        return nested;
    }

    @Override
    public String toString() {
        return "AdditionalDataDescriptor{" + "name='" + name + '\'' + ", dataType=" + dataType + ", nested=" + nested
            + '}';
    }

    /**
     * Maps each supported DataType to its wire id, for example INT gives 6; any other value,
     * including null, ends in a RuntimeException rather than a default id.
     */
    public static int toTypeId(DataType dataType) {
        if (dataType == DataType.OBJECT) {
            return TYPE_ID_OBJECT;
        } else if (dataType == DataType.STRING) {
            return TYPE_ID_STRING;
        } else if (dataType == DataType.INTERNED_STRING) {
            return TYPE_ID_INTERNED_STRING;
        } else if (dataType == DataType.BOOLEAN) {
            return TYPE_ID_BOOLEAN;
        } else if (dataType == DataType.INT) {
            return TYPE_ID_INT;
        } else if (dataType == DataType.LONG) {
            return TYPE_ID_LONG;
        } else if (dataType == DataType.FLOAT) {
            return TYPE_ID_FLOAT;
        } else if (dataType == DataType.DOUBLE) {
            return TYPE_ID_DOUBLE;
        } else {
            throw new RuntimeException("unknown type " + dataType);
        }
    }

    /**
     * Inverse of toTypeId, so fromTypeId(toTypeId(t)) returns t for all eight supported types; an
     * id outside 2 to 9 throws.
     */
    public static DataType fromTypeId(int typeId) {
        if (typeId == TYPE_ID_OBJECT) {
            return DataType.OBJECT;
        } else if (typeId == TYPE_ID_STRING) {
            return DataType.STRING;
        } else if (typeId == TYPE_ID_INTERNED_STRING) {
            return DataType.INTERNED_STRING;
        } else if (typeId == TYPE_ID_BOOLEAN) {
            return DataType.BOOLEAN;
        } else if (typeId == TYPE_ID_INT) {
            return DataType.INT;
        } else if (typeId == TYPE_ID_LONG) {
            return DataType.LONG;
        } else if (typeId == TYPE_ID_FLOAT) {
            return DataType.FLOAT;
        } else if (typeId == TYPE_ID_DOUBLE) {
            return DataType.DOUBLE;
        } else {
            throw new RuntimeException("unknown type " + typeId);
        }
    }

    /**
     * Field order is name, then the four-byte type id, then the one-byte nested flag; read
     * consumes them in the same order, so both must change together.
     */
    public void write(DataOutputStream dumpStream) throws IOException {
        dumpStream.writeUTF(name);
        dumpStream.writeInt(toTypeId(dataType));
        dumpStream.writeBoolean(nested);
    }

    /**
     * protocolVersion is accepted but not consulted, so every version decodes the same three
     * fields.
     */
    public static AdditionalDataDescriptor read(DataInput input, int protocolVersion) throws IOException {
        AdditionalDataDescriptor desc = new AdditionalDataDescriptor();
        desc.name = input.readUTF();
        desc.dataType = fromTypeId(input.readInt());
        desc.nested = input.readBoolean();
        return desc;
    }

}
