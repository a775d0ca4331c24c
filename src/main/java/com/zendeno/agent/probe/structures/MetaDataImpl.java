/*
 * Holds a probe's settings: names, flags, event kind, additional data columns, telemetry and group
 * descriptors, custom type names and colors, and sum groups. The setters return this, so calls can
 * be chained. write serialises these in a fixed order and read consumes the same order, skipping
 * fields older stream versions lack, so the two methods must change together. Telemetry methods
 * append descriptors to one list in call order, numbered from a shared counter. Two lookup maps,
 * filled alongside, link custom type indexes to telemetries and sum groups; they are transient and
 * are never written or read.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetaDataImpl extends ProbeMetaData {
    /**
     * Default description, written as is unless description(...) or read replaces it.
     */
    public final static String NO_DESCRIPTION = "[No description set]";

    /**
     * Wire ids for EventKind, used by getEventTypeId and getEventTypeById. Changing them would
     * misread streams already written with these values.
     */
    private final static int EVENT_TYPE_DURATION_ONLY = 1;
    private final static int EVENT_TYPE_THROUGHPUT = 2;
    private final static int EVENT_TYPE_FLEXIBLE = 3;

    private String name;

    private String description = NO_DESCRIPTION;

    private String payloadName;

    private boolean payload;

    private boolean recordEvents;

    private boolean telemetry;

    private boolean controlObjectView;

    private boolean deferredOperations;

    private boolean secondaryPayloads;

    /**
     * Starts true and is neither written, read nor compared in equals, so an instance filled by
     * read keeps true.
     */
    private boolean recordOnStartup = true;

    /**
     * Holds AdditionalDataDescriptor entries in column order. Adding one through addAdditionalData
     * also switches eventType to FLEXIBLE.
     */
    private List additionalData = new ArrayList();

    private List additionalControlObjectData = new ArrayList();

    // TelemetryDescriptors
    private List telemetries = new ArrayList();

    /**
     * Indexed by custom type number; getType and getOperationName depend on this index. It is null
     * until set, but after a write and read round trip it becomes an empty array instead.
     */
    private String customTypeNames[];

    private int customColors[];

    private String customOpenTypeNames[];

    private String openTypeName = "Open";

    private String closeTypeName = "Close";

    private EventKind eventType = EventKind.DURATION_ONLY;

    /**
     * Starts empty and grows one entry per addSumGroup call; an entry's position is its sum group
     * index.
     */
    private String sumNames[] = new String[0];

    /**
     * Next index given to a new telemetry descriptor. Group markers do not consume one, and the
     * counter is not serialised.
     */
    private int telemetryCount;

    /**
     * Counts only descriptors added through addCustomTelemetry, which also consume a
     * telemetryCount index.
     */
    private int customTelemetryCount;

    private boolean annotatePayloads;

    private boolean formatPayloadOperation;

    private boolean uncappedEvents;

    private boolean untimed;

    private boolean heapWalkerControlObject;

    /**
     * A set, so repeated payload(...) or controlObjectView(...) calls do not add duplicates; write
     * emits entries in the set's iteration order.
     */
    private final Set trackableObjects = new HashSet();

    /**
     * Maps a custom type to the list of descriptors registered for it, which addBuiltInTelemetry
     * fills. Because it is transient, an instance filled by read has it empty.
     */
    private transient DefinitionMap customTypeToTelemetryDescriptors;

    /**
     * Maps a custom type to an Integer sum group index, which addSumGroup fills. It is transient
     * and not restored by read.
     */
    private transient DefinitionMap customTypeToSumGroupIndex;

    /**
     * Leaves name and payloadName null. Those must be set by read before write is called, because
     * writeUTF throws NullPointerException on null.
     */
    public MetaDataImpl() {
        customTypeToTelemetryDescriptors = new DefinitionTable();
        customTypeToSumGroupIndex = new DefinitionTable();
    }

    public MetaDataImpl(String name) {
        this();

        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }

        this.name = name;

        // The payload name defaults to the probe name until payloadName(...) changes it.
        payloadName = name;
    }

    /**
     * The order here is the stream format, and read expects this exact sequence. recordOnStartup,
     * annotatePayloads and both counters are not written.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(name);

        dos.writeUTF(description);

        dos.writeUTF(payloadName);
        dos.writeUTF(openTypeName);
        dos.writeUTF(closeTypeName);

        dos.writeBoolean(payload);
        dos.writeBoolean(recordEvents);
        dos.writeBoolean(telemetry);
        dos.writeBoolean(controlObjectView);
        dos.writeBoolean(deferredOperations);
        dos.writeBoolean(secondaryPayloads);

        // Locks the set so the count written and the entries iterated come from the same state,
        // for code that also locks on it.
        synchronized (trackableObjects) {
            dos.writeInt(trackableObjects.size());

            for (ProbeObjectType probeObjectType : (Set<ProbeObjectType>) trackableObjects) {
                dos.writeInt(TrackingInfo.getObjectTypeIntValue(probeObjectType));
            }
        }

        // The event kind goes out as id 1, 2 or 3. Any other kind throws and leaves the stream
        // partly written.
        dos.writeInt(getEventTypeId(eventType));

        dos.writeInt(additionalData.size());
        for (int i = 0; i < additionalData.size(); i++) {
            AdditionalDataDescriptor ad = (AdditionalDataDescriptor) additionalData.get(i);
            ad.write(dos);
        }

        dos.writeInt(additionalControlObjectData.size());
        for (int i = 0; i < additionalControlObjectData.size(); i++) {
            AdditionalDataDescriptor ad = (AdditionalDataDescriptor) additionalControlObjectData.get(i);
            ad.write(dos);
        }

        dos.writeInt(telemetries.size());
        for (int i = 0; i < telemetries.size(); i++) {
            TelemetryDescriptor td = (TelemetryDescriptor) telemetries.get(i);
            td.write(dos);
        }

        // Each array is written as a length followed by its elements; a null array is written as
        // length 0.
        writeStringArray(dos, sumNames);
        writeStringArray(dos, customTypeNames);
        writeStringArray(dos, customOpenTypeNames);
        MetaDataImpl.writeIntArray(dos, customColors);

        dos.writeBoolean(formatPayloadOperation);
        dos.writeBoolean(uncappedEvents);
        dos.writeBoolean(untimed);
        dos.writeBoolean(heapWalkerControlObject);
    }

    /**
     * Appends to the existing lists and set without clearing them, so calling it on a filled
     * instance duplicates entries. probeName is used only by the version 36 fallback.
     */
    public void read(DataInput dis, String probeName, int version) throws IOException {
        name = dis.readUTF();

        description = dis.readUTF();

        payloadName = dis.readUTF();
        openTypeName = dis.readUTF();
        closeTypeName = dis.readUTF();

        payload = dis.readBoolean();
        recordEvents = dis.readBoolean();
        telemetry = dis.readBoolean();
        controlObjectView = dis.readBoolean();

        // Streams older than version 32 lack these fields. For example, with version 31 the next
        // int is read as the event type id, deferredOperations and secondaryPayloads stay false,
        // and trackableObjects is left as it was.
        if (version >= 32) {
            deferredOperations = dis.readBoolean();
            secondaryPayloads = dis.readBoolean();

            int numTrackedObjects = dis.readInt();
            for (int i = 0; i < numTrackedObjects; i++) {
                trackableObjects.add(TrackingInfo.getObjectTypeFromIntValue(dis.readInt()));
            }
        }

        // Unknown ids throw RuntimeException, which stops the read at this point.
        eventType = getEventTypeById(dis.readInt());

        // The same length-prefixed pattern is repeated for data columns, control object columns
        // and telemetries, and len is reused for each.
        int len = dis.readInt();
        for (int i = 0; i < len; i++) {
            additionalData.add(AdditionalDataDescriptor.read(dis, version));
        }

        len = dis.readInt();
        for (int i = 0; i < len; i++) {
            additionalControlObjectData.add(AdditionalDataDescriptor.read(dis, version));
        }

        len = dis.readInt();
        for (int i = 0; i < len; i++) {
            telemetries.add(TelemetryDescriptor.read(dis, version));
        }

        // These arrays are never null after read; a written null comes back as an empty array.
        sumNames = readStringArray(dis);
        customTypeNames = readStringArray(dis);
        customOpenTypeNames = readStringArray(dis);
        customColors = readIntArray(dis);

        // Streams older than 36 do not carry this flag, so it is inferred: true only when
        // probeName is builtin.PersistenceProbe, otherwise it stays false.
        if (version >= 36) {
            formatPayloadOperation = dis.readBoolean();
        } else if ("builtin.PersistenceProbe".equals(probeName)) {
            formatPayloadOperation = true;
        }

        // Streams older than 38 leave these three flags at their current values, which are false
        // on a new instance.
        if (version >= 38) {
            uncappedEvents = dis.readBoolean();
            untimed = dis.readBoolean();
            heapWalkerControlObject = dis.readBoolean();
        }
    }

    private static void writeStringArray(DataOutputStream dos, String strings[]) throws IOException {
        if (strings == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(strings.length);
            for (String t : strings) {
                dos.writeUTF(t);
            }
        }
    }

    /**
     * The leading int sets the array size. Zero gives an empty array, and a negative count makes
     * the allocation throw NegativeArraySizeException.
     */
    private static String[] readStringArray(DataInput dis) throws IOException {
        String strings[] = new String[dis.readInt()];

        for (int i = 0; i < strings.length; i++) {
            strings[i] = dis.readUTF();
        }

        return strings;
    }

    private static void writeIntArray(DataOutputStream dos, int integers[]) throws IOException {
        if (integers == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(integers.length);
            for (int t : integers) {
                dos.writeInt(t);
            }
        }
    }

    private static int[] readIntArray(DataInput dis) throws IOException {
        int integers[] = new int[dis.readInt()];

        for (int i = 0; i < integers.length; i++) {
            integers[i] = dis.readInt();
        }

        return integers;
    }

    public DefinitionMap getCustomTypeToTelemetryDescriptors() {
        return customTypeToTelemetryDescriptors;
    }

    public DefinitionMap getCustomTypeToSumGroupIndex() {
        return customTypeToSumGroupIndex;
    }

    /**
     * Takes the current telemetryCount as its index and then increments it. For example, the first
     * telemetry added gets index 0 and leaves the counter at 1. It is measured per second with
     * scaling factor 1.
     */
    public ProbeMetaData addCountTelemetry(String name, int customTypes[], String id, boolean visible) {
        TelemetryDescriptor td = new TelemetryDescriptor(
                TelemetryDescriptor.TYPE_COUNT,
                telemetryCount++,
                name,
                Unit.PER_SECOND,
                1,
                id,
                visible
        );

        addBuiltInTelemetry(td, customTypes);
        return this;
    }

    /**
     * Same numbering as the count telemetry, but measured in bytes.
     */
    public ProbeMetaData addThroughputTelemetry(String name, int customTypes[], String id, boolean visible) {
        TelemetryDescriptor td = new TelemetryDescriptor(
                TelemetryDescriptor.TYPE_THROUGHPUT,
                telemetryCount++,
                name,
                Unit.BYTES,
                1,
                id,
                visible
        );

        addBuiltInTelemetry(td, customTypes);
        return this;
    }

    /**
     * Same numbering as the count telemetry, but measured in microseconds.
     */
    public ProbeMetaData addAverageDurationTelemetry(String name, int customTypes[], String id, boolean visible) {
        TelemetryDescriptor td = new TelemetryDescriptor(
                TelemetryDescriptor.TYPE_AVERAGE_DURATION,
                telemetryCount++,
                name,
                Unit.MICROSECONDS,
                1,
                id,
                visible
        );

        addBuiltInTelemetry(td, customTypes);
        return this;
    }

    /**
     * Registers one shared descriptor under each listed custom type, creating a type's list on
     * first use, and appends it to telemetries once. An empty array only appends; a null array
     * throws from the for-each loop.
     */
    private void addBuiltInTelemetry(TelemetryDescriptor td, int customTypes[]) {
        for (int customType : customTypes) {
            List<TelemetryDescriptor> telemetryDescriptors = (List<TelemetryDescriptor>) customTypeToTelemetryDescriptors.get(customType);
            if (telemetryDescriptors == null) {
                telemetryDescriptors = new ArrayList<TelemetryDescriptor>();
                customTypeToTelemetryDescriptors.put(customType, telemetryDescriptors);
            }
            telemetryDescriptors.add(td);
        }

        telemetries.add(td);
    }

    /**
     * Consumes a telemetry index but is not linked to any custom type, and is always created with
     * visible set to false.
     */
    public ProbeMetaData addOpenControlObjectTelemetry(String name, String id) {
        TelemetryDescriptor td = new TelemetryDescriptor(
                TelemetryDescriptor.TYPE_OPEN_CONTROL_OBJECTS,
                telemetryCount++,
                name,
                Unit.PLAIN,
                1,
                id,
                false
        );
        telemetries.add(td);
        return this;
    }

    /**
     * Increments both counters. For example, after two built-in telemetries, this call gets index
     * 2 and leaves telemetryCount at 3 and customTelemetryCount at 1.
     */
    public ProbeMetaData addCustomTelemetry(String name, Unit unit, float scalingFactor, String id, boolean visible) {
        customTelemetryCount++;

        TelemetryDescriptor td = new TelemetryDescriptor(
                TelemetryDescriptor.TYPE_CUSTOM,
                telemetryCount++,
                name,
                unit,
                scalingFactor,
                id,
                visible
        );
        telemetries.add(td);

        return this;
    }

    @Override
    public ProbeMetaData addOpenControlObjectTelemetry(String name) {
        // Uses an empty id.
        return addOpenControlObjectTelemetry(name, "");
    }

    @Override
    public ProbeMetaData addCustomTelemetry(String name, Unit unit, float scalingFactor) {
        // Uses an empty id and makes the telemetry invisible.
        return addCustomTelemetry(name, unit, scalingFactor, "", false);
    }

    @Override
    public ProbeMetaData startTelemetryGroup(String group) {
        return startTelemetryGroup(group, false);
    }

    public ProbeMetaData startTelemetryGroup(String group, boolean groupExpanded) {
        return startTelemetryGroup(group, groupExpanded, "", false);
    }

    /**
     * Adds a group marker without consuming a telemetry index. Telemetries added after it follow
     * it in the list.
     */
    public ProbeMetaData startTelemetryGroup(String group, boolean groupExpanded, String parentGroup, boolean parentGroupExpanded) {
        TelemetryDescriptor td = new TelemetryDescriptor(group, groupExpanded, parentGroup, parentGroupExpanded);
        telemetries.add(td);

        return this;
    }

    public int getCustomTelemetryCount() {
        return customTelemetryCount;
    }

    /**
     * The new group's index is the current array length. For example, with sumNames ["A"], adding
     * "B" gives index 1 and the array ["A","B"]. Each listed custom type is mapped to 1, replacing
     * any earlier group it had.
     */
    public ProbeMetaData addSumGroup(String sumName, int customTypes[]) {
        Integer newGroupIndex = sumNames.length;

        String sumNames2[] = new String[sumNames.length + 1];
        System.arraycopy(sumNames, 0, sumNames2, 0, sumNames.length);
        sumNames2[sumNames.length] = sumName;
        sumNames = sumNames2;

        for (int customType : customTypes) {
            customTypeToSumGroupIndex.put(customType, newGroupIndex);
        }
        return this;
    }

    public String[] getSumNames() {
        return sumNames;
    }

    public EventKind getEventType() {
        return eventType;
    }

    /**
     * Overrides whatever kind addAdditionalData set earlier, and is overridden in turn by a later
     * addAdditionalData call.
     */
    public ProbeMetaData eventType(EventKind eventType) {
        this.eventType = eventType;
        return this;
    }

    @Override
    public ProbeMetaData addAdditionalData(final String label, final DataType dataType) {
        // Adding any additional data column forces the FLEXIBLE event kind. The column is stored
        // with textDataType false.
        eventType = EventKind.FLEXIBLE;
        additionalData.add(new AdditionalDataDescriptor(label, dataType, false));
        return this;
    }

    public List getAdditionalData() {
        return additionalData;
    }

    @Override
    public ProbeMetaData addAdditionalControlObjectData(final String label, final DataType dataType, boolean textDataType) {
        additionalControlObjectData.add(new AdditionalDataDescriptor(label, dataType, textDataType));
        return this;
    }

    public List getAdditionalControlObjectData() {
        return additionalControlObjectData;
    }

    public List getTelemetries() {
        return telemetries;
    }

    public String[] getCustomTypeNames() {
        return customTypeNames;
    }

    @Override
    public ProbeMetaData customTypeNames(String[] customTypeNames) {
        this.customTypeNames = customTypeNames;
        return this;
    }

    public String[] getCustomOpenTypeNames() {
        return customOpenTypeNames;
    }

    public ProbeMetaData customOpenTypeNames(String[] customOpenTypeNames) {
        this.customOpenTypeNames = customOpenTypeNames;
        return this;
    }

    public boolean isControlObjectView() {
        return controlObjectView;
    }

    @Override
    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
        addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_ID);
        return this;
    }

    public int[] getCustomColors() {
        return customColors;
    }

    @Override
    public ProbeMetaData customColors(final int[] customColors) {
        this.customColors = customColors;
        return this;
    }

    public boolean isPayload() {
        return payload;
    }

    @Override
    public ProbeMetaData payload(final boolean payload) {
        this.payload = payload;
        addTrackableObject(ProbeObjectType.HOTSPOT);
        return this;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    @Override
    public ProbeMetaData events(final boolean recordEvents) {
        this.recordEvents = recordEvents;
        return this;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    @Override
    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public ProbeMetaData deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public boolean isDeferredOperations() {
        return deferredOperations;
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public ProbeMetaData secondaryPayloads(boolean secondaryPayloads) {
        this.secondaryPayloads = secondaryPayloads;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPayloadName() {
        return payloadName;
    }

    @Override
    public ProbeMetaData payloadName(final String payloadName) {
        this.payloadName = payloadName;
        return this;
    }

    @Override
    public ProbeMetaData openTypeName(String openTypeName) {
        this.openTypeName = openTypeName;
        return this;
    }

    @Override
    public ProbeMetaData closeTypeName(String closeTypeName) {
        this.closeTypeName = closeTypeName;
        return this;
    }

    @Override
    public ProbeMetaData description(String description) {
        this.description = description;
        return this;
    }

    public String getOpenTypeName() {
        return openTypeName;
    }

    public String getCloseTypeName() {
        return closeTypeName;
    }

    public Collection getTrackableObjects() {
        return trackableObjects;
    }

    public ProbeMetaData addTrackableObject(ProbeObjectType probeObjectType) {
        trackableObjects.add(probeObjectType);
        return this;
    }

    public boolean isRecordOnStartup() {
        return recordOnStartup;
    }

    @Override
    public ProbeMetaData recordOnStartup(boolean recordOnStartup) {
        this.recordOnStartup = recordOnStartup;
        return this;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    @Override
    public ProbeMetaData annotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
        return this;
    }

    public int getTelemetryCount() {
        return telemetryCount;
    }

    /**
     * Compares the flags, the names, the three descriptor lists (element by element),
     * customTypeNames, sumNames and the event kind. Fields such as description, customColors,
     * customOpenTypeNames, recordOnStartup and trackableObjects do not take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaDataImpl that = (MetaDataImpl) o;

        if (uncappedEvents != that.uncappedEvents) return false;
        if (untimed != that.untimed) return false;
        if (payload != that.payload) return false;
        if (telemetry != that.telemetry) return false;
        if (deferredOperations != that.deferredOperations) return false;
        if (secondaryPayloads != that.secondaryPayloads) return false;
        if (recordEvents != that.recordEvents) return false;
        if (additionalData != null ? !additionalData.equals(that.additionalData) : that.additionalData != null)
            return false;
        if (additionalControlObjectData != null ? !additionalControlObjectData.equals(that.additionalControlObjectData) : that.additionalControlObjectData != null)
            return false;
        if (closeTypeName != null ? !closeTypeName.equals(that.closeTypeName) : that.closeTypeName != null)
            return false;
        if (!Arrays.equals(customTypeNames, that.customTypeNames)) return false;
        if (!Arrays.equals(sumNames, that.sumNames)) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (openTypeName != null ? !openTypeName.equals(that.openTypeName) : that.openTypeName != null) return false;
        if (payloadName != null ? !payloadName.equals(that.payloadName) : that.payloadName != null) return false;
        if (telemetries != null ? !telemetries.equals(that.telemetries) : that.telemetries != null) return false;
        if (eventType != that.eventType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which equals also compares, so equal instances always get equal
        // hashes.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * For example, FLEXIBLE maps to 3. Any kind outside the three handled ones throws
     * RuntimeException.
     */
    public static int getEventTypeId(EventKind eventType) {
        if (eventType == EventKind.DURATION_ONLY) {
            return EVENT_TYPE_DURATION_ONLY;
        } else if (eventType == EventKind.THROUGHPUT) {
            return EVENT_TYPE_THROUGHPUT;
        } else if (eventType == EventKind.FLEXIBLE) {
            return EVENT_TYPE_FLEXIBLE;
        } else {
            throw new RuntimeException("unknown type " + eventType);
        }
    }

    /**
     * The reverse of getEventTypeId. For example, 2 maps to THROUGHPUT; any id other than 1, 2 or
     * 3 throws.
     */
    public static EventKind getEventTypeById(int id) {
        if (id == EVENT_TYPE_DURATION_ONLY) {
            return EventKind.DURATION_ONLY;
        } else if (id == EVENT_TYPE_THROUGHPUT) {
            return EventKind.THROUGHPUT;
        } else if (id == EVENT_TYPE_FLEXIBLE) {
            return EventKind.FLEXIBLE;
        } else {
            throw new RuntimeException("unknown type " + id);
        }
    }

    /**
     * Returns the first custom type whose "name: " prefix begins the description, or -1 when there
     * is no match or either value is null. For example, with names ["Read","Write"], "Write: x"
     * gives 1. The ": " suffix keeps a name such as "Get" from matching "GetAll: x".
     */
    public int getType(String description) {
        if (description != null && customTypeNames != null) {
            for (int i = 0; i < customTypeNames.length; i++) {
                String operation = getOperationName(i);
                if (description.startsWith(operation)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an empty string for a negative or out-of-range type, or when no names are set.
     */
    public String getOperationName(int type) {
        if (customTypeNames != null && type >= 0 && type < customTypeNames.length) {
            return customTypeNames[type] + ": ";
        }
        return "";
    }


    public boolean isFormatPayloadOperation() {
        return formatPayloadOperation;
    }

    /**
     * Returns the concrete type, so chains that include this call can go on to call other
     * MetaDataImpl-only setters.
     */
    public MetaDataImpl formatPayloadOperation(boolean formatPayloadOperation) {
        this.formatPayloadOperation = formatPayloadOperation;
        return this;
    }

    public boolean isUncappedEvents() {
        return uncappedEvents;
    }

    public MetaDataImpl uncappedEvents(boolean uncappedEvents) {
        this.uncappedEvents = uncappedEvents;
        return this;
    }

    public boolean isUntimed() {
        return untimed;
    }

    public MetaDataImpl untimed(boolean untimed) {
        this.untimed = untimed;
        return this;
    }

    public boolean isHeapWalkerControlObject() {
        return heapWalkerControlObject;
    }

    public MetaDataImpl heapWalkerControlObject(boolean heapWalkerControlObject) {
        this.heapWalkerControlObject = heapWalkerControlObject;
        return this;
    }
}
