package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;

/**
 * Describes a probe: its name, what it records and how its data is shown.
 */
public abstract class ProbeMetaData {

    public static ProbeMetaData create(String name) {
        return new MetaDataImpl(name);
    }

    public abstract ProbeMetaData payload(boolean payload);

    public abstract ProbeMetaData events(boolean recordEvents);

    public abstract ProbeMetaData telemetry(boolean telemetry);

    public abstract ProbeMetaData controlObjectView(boolean controlObjectView);

    public abstract ProbeMetaData description(String description);

    public abstract ProbeMetaData payloadName(String payloadName);

    public abstract ProbeMetaData openTypeName(String openTypeName);

    public abstract ProbeMetaData closeTypeName(String closeTypeName);

    public abstract ProbeMetaData customTypeNames(String[] customTypeNames);

    public abstract ProbeMetaData customColors(int[] customColors);

    public abstract ProbeMetaData addOpenControlObjectTelemetry(String name);

    public abstract ProbeMetaData addCustomTelemetry(String name, Unit unit, float scalingFactor);

    public abstract ProbeMetaData startTelemetryGroup(String group);

    public abstract ProbeMetaData addAdditionalData(String label, DataType dataType);

    public abstract ProbeMetaData addAdditionalControlObjectData(String label, DataType dataType, boolean textDataType);

    public abstract ProbeMetaData recordOnStartup(boolean recordOnStartup);

    public abstract ProbeMetaData annotatePayloads(boolean annotatePayloads);
}
