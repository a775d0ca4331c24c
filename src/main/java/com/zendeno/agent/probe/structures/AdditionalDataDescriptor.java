package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdditionalDataDescriptor {
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    private String name;
    private DataType dataType;
    private boolean nested;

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

    public static int toTypeId(DataType dataType) {
        if (dataType == DataType.OBJECT) {
            return CODE_2;
        } else if (dataType == DataType.STRING) {
            return CODE_3;
        } else if (dataType == DataType.INTERNED_STRING) {
            return CODE_4;
        } else if (dataType == DataType.BOOLEAN) {
            return CODE_5;
        } else if (dataType == DataType.INT) {
            return CODE_6;
        } else if (dataType == DataType.LONG) {
            return CODE_7;
        } else if (dataType == DataType.FLOAT) {
            return CODE_8;
        } else if (dataType == DataType.DOUBLE) {
            return CODE_9;
        } else {
            throw new RuntimeException("unknown type " + dataType);
        }
    }

    public static DataType fromTypeId(int typeId) {
        if (typeId == CODE_2) {
            return DataType.OBJECT;
        } else if (typeId == CODE_3) {
            return DataType.STRING;
        } else if (typeId == CODE_4) {
            return DataType.INTERNED_STRING;
        } else if (typeId == CODE_5) {
            return DataType.BOOLEAN;
        } else if (typeId == CODE_6) {
            return DataType.INT;
        } else if (typeId == CODE_7) {
            return DataType.LONG;
        } else if (typeId == CODE_8) {
            return DataType.FLOAT;
        } else if (typeId == CODE_9) {
            return DataType.DOUBLE;
        } else {
            throw new RuntimeException("unknown type " + typeId);
        }
    }

    public void write(DataOutputStream dumpStream) throws IOException {
        dumpStream.writeUTF(name);
        dumpStream.writeInt(toTypeId(dataType));
        dumpStream.writeBoolean(nested);
    }

    public static AdditionalDataDescriptor read(DataInput input, int protocolVersion) throws IOException {
        AdditionalDataDescriptor desc = new AdditionalDataDescriptor();
        desc.name = input.readUTF();
        desc.dataType = fromTypeId(input.readInt());
        desc.nested = input.readBoolean();
        return desc;
    }

}
