/*
 * Probe meta data read from a data stream; it adds the probe name, the payload type and an
 * extended-data flag to MetaDataImpl. readFields must run first. getTelemetry and getTypeName then
 * interpret the telemetries and type names held by the base class.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

/**
 * This class contains meta data about a probe.
 */
public class FrontendProbeMetaData extends MetaDataImpl {

    public static String qualifyProbeName(String shortName) {
        String qualifiedName;
        // A leading digit marks a custom probe. Example: "12" becomes "custom.12" and "files"
        // becomes "builtin.files". An empty name throws from charAt(0).
        if (Character.isDigit(shortName.charAt(0))) {
            qualifiedName = "custom." + shortName;
        }
        else {
            qualifiedName = "builtin." + shortName;
        }

        return qualifiedName;
    }

    // Telemetries with a non-zero type, keyed by their running index.
    private DefinitionMap typeCache;

    private String probeName;

    private int payloadType;

    private boolean extendedMetaDataAvailable;

    public void readFields(DataInput in, int version) throws IOException {
        probeName = in.readUTF();
        payloadType = in.readInt();
        // Fields are read in the writer's order: name, payload type, then the flag. The base class
        // reads its part only when the flag is set; otherwise nothing more is read.
        extendedMetaDataAvailable = in.readBoolean();

        if (extendedMetaDataAvailable) {
            super.read(in, probeName, version);
        }
    }

    /**
     * Returns the telemetry at the given index among the telemetries with a non-zero type.
     */
    public TelemetryDescriptor getTelemetry(int typeId) {
        // The cache is built once, on the first call, from the telemetries present then, and is
        // never refreshed. Example: types 0, 3, 0, 1 give index 0 for the second telemetry and
        // index 1 for the fourth.
        if (typeCache == null) {
            typeCache = new DefinitionTable();
            int index = 0;
            for (TelemetryDescriptor type : (List<TelemetryDescriptor>) getTelemetries()) {
                if (type.getType() != 0)
                    typeCache.put(index++, type);
            }
        }
        return (TelemetryDescriptor) typeCache.get(typeId);
    }

    public String getProbeName() {
        return probeName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public boolean isExtendedMetaDataAvailable() {
        return extendedMetaDataAvailable;
    }

    public String toString() {
        return "FrontendProbeMetaData{" +
            "probeName='" + probeName + '\'' +
            ", payloadType=" + payloadType +
            ", extendedMetaDataAvailable=" + extendedMetaDataAvailable +
            "} " + super.toString();
    }

    public String getTypeName(int type) {
        switch (type) {
            case 0:
                return "Default";
            case 1:
                return getOpenTypeName();
            case 2:
                return getCloseTypeName();
        }

        // Custom types start at 10. Example: 12 maps to the third custom name if there are at
        // least three. Types 3 to 9, negative types and out-of-range types yield the invalid-type
        // text.
        int index = type - 10;
        String[] customNames = getCustomTypeNames();
        if (index >= 0 && index < customNames.length) {
            return customNames[index];
        }

        return "<invalid type " + type + ">";
    }
}
