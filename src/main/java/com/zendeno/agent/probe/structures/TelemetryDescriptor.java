/*
 * Describes one telemetry line by type, name, unit, scaling factor, a short id and display flags,
 * and moves it over a binary stream. write emits the fields in a fixed order, and the static read
 * restores them but skips the newer ones for older protocols. toUnitId and fromUnitId give each
 * Unit a fixed wire integer. equals and hashCode consider only type, name, unit and factor.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TelemetryDescriptor {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_OPEN_CONTROL_OBJECTS = 2;
    public static final int TYPE_COUNT = 3;
    public static final int TYPE_THROUGHPUT = 4;
    public static final int TYPE_AVERAGE_DURATION = 5;

    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    private int type;
    /**
     * index is neither written nor read, so a descriptor restored by read has index 0.
     */
    protected transient int index;
    private String name;
    private Unit unit;
    private float factor;
    /**
     * Defaults to the empty string, so descriptors read under protocols older than 35 still have
     * an id.
     */
    private String id = "";
    private boolean visible;
    private boolean stacked;

    public TelemetryDescriptor(int type, int index, String name, Unit unit, float factor, String id, boolean visible) {
        // Requires an id of zero or two characters; a null id fails here with NullPointerException
        // instead.
        if (id.length() != 0 && id.length() != 2) {
            throw new IllegalArgumentException("id must have length 0 or 2");
        }
        this.type = type;
        this.index = index;
        this.name = name;
        this.unit = unit;
        this.factor = factor;
        this.id = id;
        this.visible = visible;
    }

    private TelemetryDescriptor() {
    }

    /**
     * Produces a descriptor with type 0, index -1, unit PLAIN and factor 1.0; stacked is set only
     * by this constructor and otherwise stays false.
     */
    public TelemetryDescriptor(String name, boolean stacked, String id, boolean visible) {
        this(0, -1, name, Unit.PLAIN, 1.0f, id, visible);
        this.stacked = stacked;
    }

    public String getName() {
        return name;
    }

    public Unit getUnit() {
        return unit;
    }

    public float getFactor() {
        return factor;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isStacked() {
        return stacked;
    }

    @Override
    public String toString() {
        return "TelemetryDescriptor{" + "type=" + type + ", index=" + index + ", name='" + name + '\'' + ", unit="
            + unit + ", factor=" + factor + ", stacked=" + stacked + ", id='" + id + '\'' + '}';
    }

    /**
     * Order is type, name, unit id, factor, id, visible, stacked, and read must expect the same
     * order.
     */
    public void write(DataOutput output) throws IOException {
        output.writeInt(type);
        output.writeUTF(name);
        output.writeInt(toUnitId(unit));
        output.writeFloat(factor);
        output.writeUTF(id);
        output.writeBoolean(visible);
        output.writeBoolean(stacked);
    }

    public static TelemetryDescriptor read(DataInput input, int protocolVersion) throws IOException {
        TelemetryDescriptor desc = new TelemetryDescriptor();
        desc.type = input.readInt();
        desc.name = input.readUTF();
        desc.unit = fromUnitId(input.readInt());
        desc.factor = input.readFloat();
        // id, visible and stacked exist only from protocol 35, so older streams leave them as the
        // empty string, false and false, while write always emits all seven fields.
        if (protocolVersion >= 35) {
            desc.id = input.readUTF();
            desc.visible = input.readBoolean();
            desc.stacked = input.readBoolean();
        }

        return desc;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Unit ids run from 1 to 5 for PLAIN, PERCENT, BYTES, MICROSECONDS and PER_SECOND, and
     * fromUnitId reverses the mapping; any other unit or id throws.
     */
    public static int toUnitId(Unit unit) {
        if (unit == Unit.PLAIN) {
            return 1;
        } else if (unit == Unit.PERCENT) {
            return 2;
        } else if (unit == Unit.BYTES) {
            return 3;
        } else if (unit == Unit.MICROSECONDS) {
            return 4;
        } else if (unit == Unit.PER_SECOND) {
            return 5;
        } else {
            throw new RuntimeException("unknown unit " + unit);
        }
    }

    public static Unit fromUnitId(int unitId) {
        if (unitId == 1) {
            return Unit.PLAIN;
        } else if (unitId == 2) {
            return Unit.PERCENT;
        } else if (unitId == 3) {
            return Unit.BYTES;
        } else if (unitId == 4) {
            return Unit.MICROSECONDS;
        } else if (unitId == 5) {
            return Unit.PER_SECOND;
        } else {
            throw new RuntimeException("unknown unit " + unitId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TelemetryDescriptor that = (TelemetryDescriptor) o;

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(that.factor, factor) != 0) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (!unit.equals(that.unit)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + name.hashCode();
        result = 31 * result + unit.hashCode();
        // -0.0f also compares equal to +0.0f under !=, so either zero contributes 0 here.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }

}
