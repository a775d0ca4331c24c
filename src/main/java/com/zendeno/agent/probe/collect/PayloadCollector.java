/*
 * Collects what one probe produces while it records: a control entry per instrumented object,
 * open, close and custom events for those entries, merged payload hotspots, and sampled telemetry
 * series, and writes all of it into snapshot streams. Instrumented code gets a ControlObject from
 * lookupStructureWith or findStructure, then reports events through addEventOfKind; a close event
 * moves the entry from entriesById into pendingEvents. Payloads enter through addPayload or
 * recordPayload and are folded into equal stored payloads by mergePayload, which trims the map
 * once it grows past a size limit. setProbeRecording must be called with recording true before
 * events are kept, because it allocates the event lists; writeSnapshot, writeTelemetry,
 * writePayloads and writeFlags later drain that state. Event lists, flags and id allocation are
 * guarded by lock, while trackers and finishedInfos are guarded by infoProbes.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.LongTelemetryProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.structures.CircularEventList;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.EntryList;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetricTracker;
import com.zendeno.agent.probe.structures.IntegerKeyedTrackerRegistry;
import com.zendeno.agent.probe.structures.PayloadTrackerRegistry;
import com.zendeno.agent.probe.structures.ProbeTrackerRegistry;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.util.collections.PendingQueue;
import com.zendeno.agent.util.collections.base.maps.MapBuilder;
import com.zendeno.agent.util.collections.primitive.IdRemapper;
import com.zendeno.agent.util.collections.primitive.IdRemapperImpl;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class PayloadCollector extends ProbeRecorderBase
{
  /**
   * Read once from a system property when the class loads, with a default of 10000; mergePayload
   * calls trimPayloads whenever the payload map grows beyond it.
   */
  public static final int maximumPayloadHotspots = Integer.getInteger("zendeno.maximumPayloadHotspots", 10000).intValue();

  /**
   * Receives events handed over through addEvents. It is created with eventCap capacity in
   * setProbeRecording and is null before recording starts and after reset, and addEvents drops
   * events while it is null.
   */
  protected EntryList primaryEvents;

  /**
   * Holds open and close events while events are enabled. It is created with four times eventCap.
   */
  protected EntryList secondaryEvents;

  /**
   * Holds ControlObjects whose close event has arrived, until writeSnapshot writes them out.
   */
  protected PendingQueue pendingEvents;

  /**
   * Maps the ids of open entries to their ControlObjects. An entry is added on its open event, or
   * on a lookup that does not open it, and is removed on its close event. The public constructor
   * supplies a ConcurrentHashMap.
   */
  protected final Map entriesById;

  /**
   * Guards the event lists, pendingEvents, nextId, the recording flags and payload trimming.
   */
  private final Object lock = new CollectorLock(this);
  /**
   * Starts at ProbeHandler.getEventCap(). setSealed forces it to 0, and setEventCap ignores new
   * values once sealed.
   */
  private int eventCap = ProbeHandler.getEventCap();
  private boolean sealed;
  private boolean heapDumpEnabled;
  private boolean sampling;
  private boolean recording = false;
  private boolean eventsEnabled = false;
  /**
   * Set when recording starts, or when a running recording stops with needDirty. writeFlags clears
   * it, so needsFlush stays true for one flush after a stop.
   */
  private boolean dirty;
  private boolean pendingStop;

  /**
   * Holds one TelemetryTimes series per telemetry slot, created when recording starts on telemetry
   * metadata. Each sampleTelemetries call appends one value to each slot that has a descriptor.
   */
  protected TelemetryTimes[] telemetries;
  /**
   * Raw custom telemetry values filled by the probe. setProbeRecording sets either telemetryInts
   * or telemetryLongs, depending on the probe type.
   */
  private int[] telemetryInts;
  private long[] telemetryLongs;
  /**
   * Per-slot atomic accumulators that addEventOfKind updates without taking the lock;
   * sampleTelemetries reads each one and sets it back to zero. The count array serves both
   * TYPE_COUNT and TYPE_AVERAGE_DURATION slots.
   */
  private AtomicIntegerArray telemetryCounts;
  private AtomicIntegerArray telemetrySums;
  private AtomicIntegerArray telemetryTimes;
  protected int sumGroupIndex;
  /**
   * Next ControlObject id. It starts at 1 and is only incremented under lock.
   */
  private int nextId = 1;
  /**
   * Weak keys let the entry of an instrumented object go away once that object is garbage
   * collected.
   */
  private Map objectEntries = new MapBuilder().weakKeys().makeMap();

  /**
   * Each payload is stored as both key and value, so an equal incoming payload can retrieve the
   * stored instance and merge into it.
   */
  private ConcurrentHashMap payloads = new ConcurrentHashMap();

  private boolean callTreeEnabled;
  /**
   * Volatile because setExtraDescriptors and clearExtraDescriptors can replace it while
   * mergePayload is reading it on other threads.
   */
  private volatile ConcurrentHashMap extraDescriptors;
  private boolean annotateFirst;
  private boolean annotateSecond;
  /**
   * Shared marker mapped to removed structures. addEventOfKind drops events that carry it, and
   * lookupStructureWith never reopens it.
   */
  private static final ControlObject sentinelEntry = new ControlObject(Integer.MAX_VALUE, null);
  /**
   * Maps each TrackingInfo to its MetricTracker. The map also serves as the monitor for the
   * trackers and for finishedInfos.
   */
  private final Map infoProbes = new HashMap();

  /**
   * Trackers stopped with addStoppedInstance. They stay here until the next writeTelemetry call
   * with reset.
   */
  protected List finishedInfos = new ArrayList();

  /**
   * The three registries route payloads or events to MetricTrackers by hotspot, by id or by
   * description, according to the tracked object type.
   */
  private PayloadTrackerRegistry hotspotTracker = new PayloadTrackerRegistry();

  private IntegerKeyedTrackerRegistry idControlTracker = new IntegerKeyedTrackerRegistry();

  private ProbeTrackerRegistry descControlTracker = new ProbeTrackerRegistry();
  /**
   * Builds the open event for a structure that is first seen without one.
   */
  private CreationInfoResolver openEventCreator;

  public PayloadCollector(Probe probe, MetaDataImpl metaData, ProbeInterceptorContext context)
  {
    this(probe, metaData, context, new ConcurrentHashMap());
  }

  protected PayloadCollector(Probe probe, MetaDataImpl metaData, ProbeInterceptorContext context, Map entriesById) {
    super(probe, metaData, context);
    // An AbstractInterceptorProbe supplies its own creator; any other probe uses
    // DefaultCreationInfo.
    if ((probe instanceof AbstractInterceptorProbe))
      this.openEventCreator = ((AbstractInterceptorProbe)probe).getOpenEventCreator();
    else {
      this.openEventCreator = new DefaultCreationInfo(this);
    }

    this.objectEntries = new MapBuilder().weakKeys().makeMap();
    // The accumulators exist only for telemetry metadata that has at least one telemetry.
    // setProbeRecording allocates telemetries under the same condition, and addEventOfKind returns
    // early when telemetries is null.
    if ((metaData != null) && (metaData.isTelemetry()) && (metaData.getTelemetryCount() > 0)) {
      this.telemetryCounts = new AtomicIntegerArray(metaData.getTelemetryCount());
      this.telemetryTimes = new AtomicIntegerArray(metaData.getTelemetryCount());
      this.telemetrySums = new AtomicIntegerArray(metaData.getTelemetryCount());
    }
    this.entriesById = entriesById;
  }

  @Override
  public void removeStructure(Object structure)
  {
    if (structure == null) {
      return;
    }
    // Mapping the structure to the sentinel, instead of removing it, makes later lookups return
    // the sentinel. lookupStructureWith then neither creates a new entry nor reopens one, and
    // addEventOfKind drops the structure's events.
    this.objectEntries.put(structure, sentinelEntry);
  }

  @Override
  public boolean isProbeRecording()
  {
    return this.recording;
  }

  @Override
  public ControlObject lookupStructureWith(ProbeThreadManager threadManager, Object structure, boolean opening, boolean closing, boolean create)
  {
    if (structure == null) {
      return null;
    }

    // The first read skips the lock. The read is repeated under the lock so that two threads that
    // both see null for the same structure cannot create two entries.
    ControlObject entry = (ControlObject)this.objectEntries.get(structure);
    if ((entry == null) && (create) && (!closing))
      synchronized (this.lock) {
        entry = (ControlObject)this.objectEntries.get(structure);
        if (entry == null) {
          entry = new ControlObject(this.nextId++, this.metaData);
          this.objectEntries.put(structure, entry);

          // A caller that is not opening will send no open event, so a synthetic open event is
          // built from the structure and the entry is registered as open at once. When opening,
          // registration waits for the type 1 event in addEventOfKind.
          if (!opening) {
            entry.setOpenEvent((PrimaryProbeEvent)this.openEventCreator.describeCreation(structure));

            this.entriesById.put(entry.getId(), entry);
          }
        }
      }
    else if ((entry != null) && (entry != sentinelEntry) && 
      (!entry.isClosed()) && (!this.entriesById.containsKey(entry.getId()))) {
      // A live entry that is missing from entriesById, for example after reset or after
      // writeSnapshot cleared the map while stopped, is reopened and registered again.
      entry.reopen(this);
      this.entriesById.put(entry.getId(), entry);
    }

    return entry;
  }

  @Override
  public ControlObject findStructure(Object newKey, Object lookupKey)
  {
    if ((newKey == null) || (lookupKey == null)) {
      return null;
    }

    // The entry is found or created through lookupKey and then also stored under newKey, so
    // lookups by either object return the same ControlObject.
    ControlObject entry = lookupStructureWith(null, lookupKey, false, false, true);
    if (entry != null) this.objectEntries.put(newKey, entry);
    return entry;
  }

  @Override
  public void addEventOfKind(PrimaryProbeEvent event, int count)
  {
    // While not recording, every event is dropped, including open and close events.
    if (!this.recording) return;

    boolean completed = true;
    if (event.getControlObject() == sentinelEntry) {
      return;
    }

    int eventType = event.getType();

    ControlObject entry = event.getControlObject();
    if (entry != null) {
      // Type 1 opens an entry and type 2 closes it. Any other type is accumulated on the entry,
      // and types from 10 upward are custom types whose index is the type minus 10.
      if (eventType == 1)
      {
        entry.setOpenEvent(event);
        this.entriesById.put(entry.getId(), entry);
      } else if (eventType == 2)
      {
        // Only an entry that is still registered as open gets closed. A second close finds
        // nothing, sets completed to false, and so keeps the duplicate out of the secondary
        // events.
        if (this.entriesById.remove(Integer.valueOf(entry.getId())) != null) {
          entry.setCloseEvent(event);
          synchronized (this.lock) {
            // The lock is needed because writeSnapshot swaps pendingEvents under the same lock.
            this.pendingEvents.add(entry);
          }
        } else {
          completed = false;
        }
      } else {
        // The group is 0 by default and becomes -1 when the metadata declares sum names, so the
        // entry only accumulates an event whose type maps to a group. For example, with sum names
        // present, type 12 gives index 2; a mapping from 2 to 1 uses group 1, and with no mapping
        // addEvent is skipped.
        int sumGroupIndex = 0;
        if ((this.metaData != null) && (this.metaData.getSumNames().length != 0))
          sumGroupIndex--;
        int typeIndex = event.getType() - 10;
        if ((typeIndex >= 0) && (this.metaData != null)) {
          Integer groupIndex = (Integer)this.metaData.getCustomTypeToSumGroupIndex().get(typeIndex);
          if (groupIndex != null)
            sumGroupIndex = groupIndex.intValue();
        }
        if (sumGroupIndex > -1) entry.addEvent(event, sumGroupIndex, count, this.sampling);
        // Only custom types are dispatched to the description and id trackers.
        if (typeIndex >= 0) {
          descControlTracker.dispatchEvent(entry, typeIndex, event);
          this.idControlTracker.dispatchEvent(entry, typeIndex, event);
        }
      }
    }
    // Open and close events go to the shared secondary list under the lock. All other kinds go to
    // the thread manager together with the current eventCap.
    if ((this.eventsEnabled) && (completed)) {
      if ((eventType == 1) || (eventType == 2))
      {
        synchronized (this.lock) {
          this.secondaryEvents.add(event);
        }
      }
      else
      {
        ZendeNoThreadManager.getZendeNoThreadManager().addEvent(this, event, this.eventCap);
      }
    }
    // Telemetry accumulates only for custom types, through the descriptors listed for the type
    // index.
    if (eventType < 10)
      return;
    if (this.telemetryDescriptors == null) return;
    if (this.telemetries == null) return;
    List<TelemetryDescriptor> descriptors = (List<TelemetryDescriptor>)this.telemetryDescriptors.get(eventType - 10);
    if (descriptors == null) {
      return;
    }
    // A count slot adds one, a throughput slot adds the event throughput, and an average duration
    // slot adds one to its count and the duration cut to int to its time. sampleTelemetries later
    // divides time by count.
    for (TelemetryDescriptor descriptor : descriptors) {
      if (descriptor.getType() == TelemetryDescriptor.TYPE_COUNT)
        this.telemetryCounts.incrementAndGet(descriptor.getIndex());
      else if (descriptor.getType() == TelemetryDescriptor.TYPE_THROUGHPUT)
        this.telemetrySums.addAndGet(descriptor.getIndex(), event.getThroughput());
      else if (descriptor.getType() == TelemetryDescriptor.TYPE_AVERAGE_DURATION) {
        this.telemetryCounts.incrementAndGet(descriptor.getIndex());
        this.telemetryTimes.addAndGet(descriptor.getIndex(), (int)event.getDuration());
      }
    }
  }

  @Override
  public void recordPayload(BasePayloadInfo payload)
  {
    // Payloads stamped at or before ProbeHandler.resetTime predate the last reset and are ignored.
    if (payload.getTimeStampMicro() <= ProbeHandler.resetTime) {
      return;
    }

    // Trackers see each payload on its own, before it is merged into a stored one.
    this.hotspotTracker.dispatchPayload(payload);
    mergePayload(payload, true);
  }

  private void mergePayload(BasePayloadInfo payload, boolean caresAboutOverflow) {
    // An equal stored payload absorbs the new one. A composite payload also collects the new
    // payload's secondary payloads.
    BasePayloadInfo payloadInfo = (BasePayloadInfo)this.payloads.get(payload);
    if (payloadInfo != null) {
      payloadInfo.merge(payload);

      if ((payloadInfo instanceof CompositePayloadInfo))
      {
        ((CompositePayloadInfo)payloadInfo).addAllSecondaries(payload.getSecondaryPayloads());
      }
    } else {
      // A new payload receives the current extra descriptors before it is stored. The volatile
      // field is read once into a local variable.
      ConcurrentHashMap descriptors = this.extraDescriptors;
      if (descriptors != null) payload.addAllDescriptors(descriptors);

      this.payloads.put(payload, payload);

      if (caresAboutOverflow) {
        // The size check outside the lock is cheap. It is repeated under the lock so that only one
        // of several threads crossing the limit at once does the trimming; with the default limit,
        // a size of 10001 triggers trimPayloads.
        int payloadCount = this.payloads.size();
        if (payloadCount > maximumPayloadHotspots)
          synchronized (this.lock) {
            payloadCount = this.payloads.size();
            if (payloadCount > maximumPayloadHotspots) {
              trimPayloads();
              ProbeHandler.consolidateDescriptors();
            }
          }
      }
    }
  }

  // Drops all payloads whose descriptor's summed time is at or below the median.
  private void trimPayloads() {
    try {
      // Sums getTime(4) over all payloads that share a descriptor.
      Map times = new HashMap();
      Iterator iterator = this.payloads.values().iterator();
      while (iterator.hasNext()) {
        BasePayloadInfo info = (BasePayloadInfo)iterator.next();
        Descriptor descriptor = info.getZendeNoDescriptor();
        TimeSum sum = (TimeSum)times.get(descriptor);
        if (sum == null) {
          sum = new TimeSum();
          times.put(descriptor, sum);
        }
        sum.total += info.getTime(4);
      }

      long[] alltimes = new long[times.size()];
      int i = 0;
      Iterator iterator1 = times.values().iterator();
      while (iterator1.hasNext()) {
        TimeSum sum = (TimeSum)iterator1.next();
        alltimes[(i++)] = sum.total;
      }
      Arrays.sort(alltimes);
      // Index size/2 of the sorted totals: for totals 5, 8 and 20 the threshold is 8, so only the
      // payloads of the descriptor with 20 remain; for 1, 2, 3 and 4 it is 3. With a single
      // descriptor, its total equals the threshold, so every payload is removed.
      long medianTime = alltimes[(times.size() / 2)];
      Iterator iterator2 = this.payloads.values().iterator();

      while (iterator2.hasNext()) {
        BasePayloadInfo info = (BasePayloadInfo)iterator2.next();
        TimeSum sum = (TimeSum)times.get(info.getZendeNoDescriptor());
        if ((sum != null) && (sum.total <= medianTime))
          iterator2.remove();
      }
    }
    catch (Throwable ex)
    {
      // Any failure is printed, and the map keeps whatever has not been removed yet.
      ex.printStackTrace();
    }
  }

  public boolean isCallTreeEnabled() {
    return this.callTreeEnabled;
  }

  @Override
  public void addPayload(ProbeThreadManager threadManager, BasePayloadInfo payload) {
    if (payload.getTimeStampMicro() <= ProbeHandler.resetTime) {
      return;
    }

    // The payload also goes to the call tree when call trees are enabled for this collector and
    // both CPU and call tree recording are active. It is recorded here in every case.
    if ((this.callTreeEnabled) && 
      (Agent.isCpuRecording()) && (InstrumentationCallee.isCallTreeRecording())) {
      ProbeHandler.addCallTreePayload(payload);
    }

    recordPayload(payload);
  }

  public void setEventCap(int cap) {
    synchronized (this.lock) {
      // Once sealed, capacity changes are ignored.
      if (this.sealed) return;
      this.eventCap = cap;
      // Lists that already exist are resized; lists created later by setProbeRecording take their
      // size from the new eventCap.
      if (this.primaryEvents != null) this.primaryEvents.setCapacity(cap);
      if (this.secondaryEvents != null) this.secondaryEvents.setCapacity(cap);
      if (this.pendingEvents != null) this.pendingEvents.setCapacity(cap);
    }
  }

  @Override
  public boolean isRecordingEvents()
  {
    return this.eventsEnabled;
  }

  public ProbeThreadManager getThreadManager() {
    return ZendeNoThreadManager.getZendeNoThreadManager();
  }

  @Override
  public ClassRegistry getClassRegistry() {
    return ClassRegistry.getInstance();
  }

  public void handleThrowable(Throwable t) throws Throwable {
    ProbeHandler.handleThrowable(t, true);
  }

  @Override
  public Object resolveCustom(Object descriptor)
  {
    return ProbeHandler.getZendeNoDescriptor(descriptor);
  }

  @Override
  public void endPayload(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(payload);
  }

  @Override
  public void registerPayload(BasePayloadInfo payload) {
    ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload);
  }

  @Override
  public void startPayload(BasePayloadInfo payload) {
    // The thread-local temporary payload is filled with the current timing and passed to
    // calcDifference on the payload.
    BasePayloadInfo tempPayload = (BasePayloadInfo)ProbeHandler.tempPayloadTL.get();
    ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(tempPayload);
    payload.calcDifference(tempPayload);
  }

  public boolean isRecording() {
    return InstrumentationCallee.isCallTreeRecording();
  }

  /**
   * Stopping keeps all collected data and only records the transition. Starting from a stopped
   * state clears payloads and events and drains the per-thread event lists, so a new recording
   * begins empty.
   */
  public final void setProbeRecording(boolean recording, boolean enabled, boolean needDirty, ZendeNoThreadManager[] threadContributions)
  {
    if ((this.probe instanceof BaseProbe)) {
      ((BaseProbe)this.probe).setRecording(recording, enabled);
    }
    if (!recording)
      synchronized (this.lock) {
        boolean oldState = this.recording;
        this.recording = false;
        // pendingStop and dirty change only when a running recording stops with needDirty, so
        // writeFlags reports that stop once.
        if ((oldState) && (needDirty)) {
          this.pendingStop = enabled;
          this.dirty = true;
        }
      }
    else
      synchronized (this.lock) {
        this.eventsEnabled = enabled;
        if (!this.recording) {
          clearPayloads();
          this.primaryEvents = null;
          this.secondaryEvents = null;
          if (threadContributions != null) {
            for (ZendeNoThreadManager contribution : threadContributions)
              contribution.getAndResetEvents(this);
          }
        }
        // Lists are created only when missing, so a start while already recording keeps its
        // events. With eventCap 1000 the sizes are 1000, 4000 and 4000.
        if (this.primaryEvents == null) this.primaryEvents = new CircularEventList(this.eventCap);
        if (this.secondaryEvents == null) this.secondaryEvents = new CircularEventList(this.eventCap * 4);
        if (this.pendingEvents == null) this.pendingEvents = new PendingQueue(this.eventCap * 4);
        boolean oldState = this.recording;
        this.recording = true;
        this.dirty = true;
        this.pendingStop = enabled;

        // Telemetry storage is rebuilt only on the transition into recording. LongTelemetryProbe
        // is checked first and gets the long array; a TelemetryProbe gets the int array.
        if ((!oldState) && (this.metaData != null) && (this.metaData.isTelemetry()) && (this.metaData.getTelemetryCount() > 0)) {
          if (this.metaData.getCustomTelemetryCount() > 0) {
            if ((this.probe instanceof LongTelemetryProbe))
              this.telemetryLongs = new long[this.metaData.getCustomTelemetryCount()];
            else if ((this.probe instanceof TelemetryProbe))
              this.telemetryInts = new int[this.metaData.getCustomTelemetryCount()];
          }
          resetArray(this.telemetryCounts);
          resetArray(this.telemetrySums);
          resetArray(this.telemetryTimes);
          this.telemetries = new TelemetryTimes[this.metaData.getTelemetryCount()];
          for (int i = 0; i < this.telemetries.length; i++)
            this.telemetries[i] = new TelemetryTimes();
        }
      }
  }

  /**
   * Tolerates null, because the accumulators exist only for telemetry metadata.
   */
  private static void resetArray(AtomicIntegerArray i)
  {
    if (i == null) return;
    for (int k = 0; k < i.length(); k++)
      i.set(k, 0);
  }

  /**
   * Scans every weak entry and returns the tag of the first object whose entry has this id, or 0
   * when none matches.
   */
  public long getTagForId(int id)
  {
    Set<Map.Entry> entries = (Set<Map.Entry>)this.objectEntries.entrySet();
    for (Map.Entry entry : entries) {
      if (((ControlObject)entry.getValue()).getId() == id)
        return Agent.getTag(entry.getKey());
    }
    return 0L;
  }

  /**
   * Writes a flag and, when it is true, one record of true, id and tag for each tagged object,
   * ending with false. Objects whose tag is 0 are skipped.
   */
  public void writeHeapTags(DataOutputStream out) throws IOException
  {
    boolean dump = (this.heapDumpEnabled) && (Agent.hasHeapDump());
    out.writeBoolean(dump);
    if (dump) {
      Set<Map.Entry> entries = (Set<Map.Entry>)this.objectEntries.entrySet();
      for (Map.Entry entry : entries) {
        long tag = Agent.getTag(entry.getKey());
        if (tag != 0L) {
          out.writeBoolean(true);
          out.writeInt(((ControlObject)entry.getValue()).getId());
          out.writeLong(tag);
        }
      }
      out.writeBoolean(false);
    }
  }

  /**
   * Writes the metadata header, the open entries, the pending entries, the events and a final
   * false. With swap, the current lists are taken and replaced with empty ones under the lock, so
   * most writing happens outside it while new events go to the fresh lists; only complete open
   * entries are written. Without swap, everything is written under the lock and nothing is
   * cleared.
   */
  public void writeSnapshot(DataOutputStream out, byte[] temp, ProbeRecorder merger, boolean swap, Set newDescriptors, ZendeNoThreadManager[] threadContributions)
    throws IOException
  {
    MetaDataHeader.write(this.metaData, out);

    if (swap) {
      CircularEventList[] eventLists = null;
      PendingQueue swapPendingEvents;
      EntryList swapPrimaryEvents;
      EntryList swapSecondaryEvents;
      synchronized (this.lock) {
        swapPendingEvents = this.pendingEvents;
        swapPrimaryEvents = this.primaryEvents;
        swapSecondaryEvents = this.secondaryEvents;
        if (threadContributions != null) {
          eventLists = new CircularEventList[threadContributions.length];
          for (int i = 0; i < threadContributions.length; i++) {
            eventLists[i] = threadContributions[i].getAndResetEvents(this);
          }
        }
        // A list that was null stays null, so a collector that never started recording still has
        // no lists.
        this.primaryEvents = (this.primaryEvents == null ? null : this.primaryEvents.createEmpty());
        this.secondaryEvents = (this.secondaryEvents == null ? null : this.secondaryEvents.createEmpty());
        this.pendingEvents = (this.pendingEvents == null ? null : new PendingQueue(this.pendingEvents.getCapacity()));

        // Open entries are written inside the lock because entriesById keeps changing. The map is
        // then cleared if recording has stopped, so those entries are not written again.
        writeEntries(out, newDescriptors, this.metaData, this.entriesById.values(), true);

        if ((!this.recording) && (this.entriesById.size() > 0)) {
          this.entriesById.clear();
        }
      }
      // Pending entries are closed and are written without the completion filter.
      writeEntries(out, newDescriptors, this.metaData, swapPendingEvents, false);
      writeEvents(swapSecondaryEvents, temp, merger, out, newDescriptors);
      writeEvents(swapPrimaryEvents, temp, merger, out, newDescriptors);
      if (eventLists != null)
        for (CircularEventList eventList : eventLists)
          writeEvents(eventList, temp, merger, out, newDescriptors);
    }
    else
    {
      synchronized (this.lock)
      {
        writeEntries(out, newDescriptors, this.metaData, this.entriesById.values(), false);
        writeEntries(out, newDescriptors, this.metaData, this.pendingEvents, false);
        writeEvents(this.secondaryEvents, temp, merger, out, newDescriptors);
        writeEvents(this.primaryEvents, temp, merger, out, newDescriptors);

        if (threadContributions != null) {
          for (ZendeNoThreadManager contribution : threadContributions)
            contribution.writeEventObjects(this, temp, merger, out, newDescriptors);
        }
      }
    }
    out.writeBoolean(false);
  }

  /**
   * Each written entry is preceded by true, and the sequence ends with false even for a null
   * collection. checkCompletion filters out incomplete entries and is also passed on to
   * entry.write.
   */
  private void writeEntries(DataOutputStream out, Set newDescriptors, MetaDataImpl metaData, Collection entries, boolean checkCompletion)
    throws IOException
  {
    if (entries != null) {
      Iterator iterator = entries.iterator();
      while (iterator.hasNext()) {
        ControlObject entry = (ControlObject)iterator.next();
        if ((!checkCompletion) || (entry.isComplete())) {
          out.writeBoolean(true);
          entry.write(out, metaData, newDescriptors, checkCompletion);
        }
      }
    }
    out.writeBoolean(false);
  }

  /**
   * Writes true and the fields for each event but no terminator; the final writeBoolean(false) in
   * writeSnapshot ends the events of all lists together. When a merger is given, each event and
   * its secondary events are also reported to it.
   */
  public void writeEvents(EntryList eventList, byte[] buffer, ProbeRecorder merger, DataOutputStream out, Set newDescriptors)
    throws IOException
  {
    if (eventList != null) {
      Iterator i = eventList.iterator();
      while (i.hasNext()) {
        BaseProbeEvent event = (BaseProbeEvent)i.next();
        out.writeBoolean(true);
        event.writeFields(out, buffer, this.metaData, newDescriptors);
        if (merger != null) {
          accumulateEvent(merger, event);
          SecondaryProbeEvent[] secEvents = event.getSecondaryEvents();
          if (secEvents != null)
            for (SecondaryProbeEvent secEvent : secEvents)
              accumulateEvent(merger, secEvent);
        }
      }
    }
  }

  private void accumulateEvent(ProbeRecorder merger, BaseProbeEvent event)
  {
    int callTreeId = event.getCallTreeId();
    // Events with no thread id, with call tree id 0, or whose call tree the merger has not stored
    // are skipped.
    if ((event.getThreadId() == 0L) || 
      (callTreeId == 0) || (!merger.isStored(callTreeId))) return;
    merger.record(callTreeId, event.getThreadId());
  }

  /**
   * With metadata, isRecordOnStartup decides whether recording starts. Events are enabled and
   * dirty is requested in either case.
   */
  public void startRecording()
  {
    if (this.metaData != null)
      setProbeRecording(this.metaData.isRecordOnStartup(), true, true, null);
    else
      setProbeRecording(true, true, true, null);
  }

  /**
   * The two locks are taken one after the other and never nested.
   */
  public void reset()
  {
    synchronized (this.lock) {
      this.recording = false;
      this.primaryEvents = null;
      this.secondaryEvents = null;
      this.entriesById.clear();
      this.pendingEvents = null;
      this.telemetries = null;
      clearPayloads();
    }
    synchronized (this.infoProbes) {
      this.finishedInfos.clear();
      this.infoProbes.clear();
      this.hotspotTracker.clear();
      this.idControlTracker.clear();
      this.descControlTracker.clear();
    }
  }

  public void updateEntryTimes(long nanoTime)
  {
    try {
      // Failures here are swallowed, so a broken entry cannot stop the timing pass.
      if ((!this.recording) || (this.context.getState() == ToggleState.DISABLED))
        return;
      for (ControlObject entry : (Collection<ControlObject>)this.entriesById.values()) {
        if (entry != null)
          entry.updateTime(nanoTime, this.sampling);
      }
    }
    catch (Throwable ignore)
    {
    }
  }

  public void expungeStale() {
    if ((this.probe instanceof BaseProbe))
      ((BaseProbe)this.probe).expungeStaleEntries();
    // accessing the weak-keyed map purges entries whose keys were collected
    this.objectEntries.containsKey(new Object());
  }

  /**
   * Starting registers one MetricTracker per TrackingInfo, and a repeated start returns early; the
   * object type chooses the registry. Stopping removes and unregisters the tracker, and with
   * addStoppedInstance keeps it in finishedInfos for one more write.
   */
  public void setTracking(TrackingInfo info, boolean startTracking, boolean addStoppedInstance)
  {
    ProbeObjectType type = info.getObjectType();
    ProbeValueType valueType = info.getValueType();
    String[] details = info.getDescriptions();

    // Throws IllegalArgumentException before any state changes.
    validateTracking(type, valueType);
    if (startTracking)
    {
      MetricTracker metricTracker;
      synchronized (this.infoProbes) {
        if (this.infoProbes.containsKey(info))
          return;
        metricTracker = new MetricTracker(info, this.metaData);

        this.infoProbes.put(info, metricTracker);
      }

      if (type == ProbeObjectType.HOTSPOT)
        this.hotspotTracker.addTrackers(details, metricTracker);
      else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
        this.descControlTracker.addTrackers(details, metricTracker);
      else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
        this.idControlTracker.addTrackers(details, metricTracker);
      }
    } else {
      MetricTracker oldTracker;
      synchronized (this.infoProbes) {
        oldTracker = (MetricTracker)this.infoProbes.remove(info);
      }
      if (oldTracker != null) {
        if (type == ProbeObjectType.HOTSPOT)
          this.hotspotTracker.removeTrackers(details, oldTracker);
        else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
          this.descControlTracker.removeTrackers(details, oldTracker);
        else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
          this.idControlTracker.removeTrackers(details, oldTracker);
        }
        if (!addStoppedInstance)
          return;
        synchronized (this.infoProbes) {
          this.finishedInfos.add(oldTracker);
        }
      }
    }
  }

  /**
   * Throughput can never be tracked on hotspots. With metadata, throughput also needs
   * WITH_THROUGHPUT events, and the object type must be among the trackable objects.
   */
  private void validateTracking(ProbeObjectType type, ProbeValueType dataType) {
    if ((type == ProbeObjectType.HOTSPOT) && (dataType == ProbeValueType.THROUGHPUT))
      throw new IllegalArgumentException("throughput not available for hotspots");
    if (this.metaData != null) {
      if ((dataType == ProbeValueType.THROUGHPUT) && (this.metaData.getEventType() != EventKind.WITH_THROUGHPUT))
        throw new IllegalArgumentException("throughput not available");
      if (!this.metaData.getTrackableObjects().contains(type))
        throw new IllegalArgumentException(type + " not available");
    }
  }

  /**
   * Flushes each tracker with sumIndex and samples telemetry, returning true if any tracker
   * flushed or a sample was taken. expungeStale runs even when not recording.
   */
  public boolean updateTelemetry(int sumIndex)
  {
    boolean result = false;
    if ((this.recording) && (this.context.getState() != ToggleState.DISABLED)) {
      synchronized (this.infoProbes) {
        for (MetricTracker tracker : (Collection<MetricTracker>)this.infoProbes.values()) {
          tracker.flush(sumIndex);
          result = true;
        }
      }

      if ((this.telemetries != null) && (this.telemetries.length > 0)) {
        // Stores the sumIndex of the first sample in the current series; the series is empty again
        // after writeTelemetry with reset. For example, after a reset a call with sumIndex 7 makes
        // 7 the group that is written next.
        if (this.telemetries[0].size() == 0)
          this.sumGroupIndex = sumIndex;
        try {
          sampleTelemetries();
          result = true;
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
    expungeStale();

    return result;
  }

  public void sampleTelemetries() {
    if ((this.telemetries == null) || (this.telemetries.length <= 0)) return;
    synchronized (this.lock) {
      // The probe fills its raw values under the lock, before the slots are read.
      if (this.telemetryInts != null)
        ((TelemetryProbe)this.probe).fillTelemetryData(this.context, this.telemetryInts);
      else if (this.telemetryLongs != null)
        ((LongTelemetryProbe)this.probe).collect(this.context, this.telemetryLongs);
      // index steps through the custom values in descriptor order; only custom descriptors use
      // one, and descriptors with index -1 are skipped.
      int index = 0;
      List<TelemetryDescriptor> descFromClass = (List<TelemetryDescriptor>)this.metaData.getTelemetries();
      for (TelemetryDescriptor descriptor : descFromClass) {
        if (descriptor.getIndex() > -1) {
          switch (descriptor.getType()) {
          case TelemetryDescriptor.TYPE_CUSTOM:
            long lv;
            int v = 0;
            if (this.telemetryInts != null)
            {
              v = this.telemetryInts[(index++)];
              // Integer.MIN_VALUE, or Long.MIN_VALUE for longs, is stored as 0. A long is cast to
              // int, which keeps its low 32 bits.
              if (v == Integer.MIN_VALUE)
                v = 0;
            }
            else if (this.telemetryLongs != null) {
              lv = this.telemetryLongs[(index++)];
              v = lv == Long.MIN_VALUE ? 0 : (int)lv;
            }
            this.telemetries[descriptor.getIndex()].add(v);
            break;
          case TelemetryDescriptor.TYPE_OPEN_CONTROL_OBJECTS:
            this.telemetries[descriptor.getIndex()].add(this.entriesById == null ? 0 : this.entriesById.size());
            break;
          case TelemetryDescriptor.TYPE_COUNT:
            // getAndSet reads and zeroes the counter in one step, so an increment made after it
            // counts toward the next sample.
            this.telemetries[descriptor.getIndex()].add(this.telemetryCounts.getAndSet(descriptor.getIndex(), 0));
            break;
          case TelemetryDescriptor.TYPE_THROUGHPUT:
            this.telemetries[descriptor.getIndex()].add(this.telemetrySums.getAndSet(descriptor.getIndex(), 0));
            break;
          case TelemetryDescriptor.TYPE_AVERAGE_DURATION:
            // Integer division: durations 10, 20 and 31 give 61/3 = 20. When there were no events,
            // 0 is stored.
            int counts = this.telemetryCounts.getAndSet(descriptor.getIndex(), 0);
            int sums = this.telemetryTimes.getAndSet(descriptor.getIndex(), 0);
            if (counts > 0)
              this.telemetries[descriptor.getIndex()].add(sums / counts);
            else {
              this.telemetries[descriptor.getIndex()].add(0);
            }
            break;
          default:
            this.telemetries[descriptor.getIndex()].add(0);
          }
        }
      }
    }
  }

  /**
   * Writes sumGroupIndex, then the telemetry series, then the active trackers followed by the
   * finished ones, each preceded by true and ending with false. With reset, the series, the
   * finished trackers and sumGroupIndex are cleared.
   */
  public void writeTelemetry(DataOutputStream out, boolean reset) throws IOException {
    out.writeInt(this.sumGroupIndex);

    writeTelemetries(out, this.telemetries, reset);
    if (reset) this.sumGroupIndex = 0;
    synchronized (this.infoProbes) {
      for (MetricTracker tracker : (Collection<MetricTracker>)this.infoProbes.values()) {
        out.writeBoolean(true);
        tracker.write(out, reset);
      }
      for (MetricTracker tracker : (List<MetricTracker>)this.finishedInfos) {
        out.writeBoolean(true);
        tracker.write(out, reset);
      }
      if (reset)
        this.finishedInfos.clear();
      out.writeBoolean(false);
    }
  }

  /**
   * Reads the format of writeTelemetries: a series count, then for each series its size and that
   * many ints. A null array is written as 0 and reads back as an empty array.
   */
  public static TelemetryTimes[] readTelemetries(DataInput in)
    throws IOException
  {
    int count = in.readInt();
    TelemetryTimes[] timings = new TelemetryTimes[count];

    for (int i = 0; i < count; i++) {
      int elementCount = in.readInt();
      timings[i] = new TelemetryTimes(elementCount);

      for (int j = 0; j < elementCount; j++) {
        timings[i].add(in.readInt());
      }
    }
    return timings;
  }

  public static void writeTelemetries(DataOutput out, TelemetryTimes[] timings, boolean clear) throws IOException
  {
    if (timings == null) {
      out.writeInt(0);
      return;
    }

    out.writeInt(timings.length);
    for (TelemetryTimes timing : timings) {
      out.writeInt(timing.size());
      for (int j = 0; j < timing.size(); j++) {
        out.writeInt(timing.get(j));
      }
      if (clear)
        timing.clear();
    }
  }

  /**
   * True when the first telemetry series has samples or any tracker, active or finished, exists.
   */
  public boolean hasData() {
    return ((this.telemetries != null) && (this.telemetries.length > 0) && (this.telemetries[0] != null) && (this.telemetries[0].size() > 0)) || 
      (this.infoProbes.size() > 0) || (this.finishedInfos.size() > 0);
  }

  /**
   * Stays true after a stop until writeFlags clears dirty.
   */
  public boolean needsFlush() {
    return (this.recording) || (this.dirty);
  }

  /**
   * Writes four flags in a fixed order, then clears dirty and pendingStop, so each stop transition
   * is reported once.
   */
  public void writeFlags(DataOutputStream out) throws IOException {
    out.writeBoolean(this.recording);
    out.writeBoolean(this.dirty);
    out.writeBoolean(this.eventsEnabled);
    out.writeBoolean(this.pendingStop);
    this.dirty = false;
    this.pendingStop = false;
  }

  public void clearPayloads()
  {
    synchronized (this.lock) {
      this.payloads.clear();
    }
  }

  /**
   * Returns a live view of the map's values, not a copy.
   */
  public Collection getPayloads()
  {
    return this.payloads.values();
  }

  public void writePayloads(DataOutputStream out)
    throws IOException
  {
    Iterator iterator = this.payloads.values().iterator();
    while (iterator.hasNext()) {
      BasePayloadInfo info = (BasePayloadInfo)iterator.next();
      // Payloads with count 0 are skipped. Each written payload is preceded by true, and the list
      // ends with false.
      if (info.getCount() > 0) {
        out.writeBoolean(true);
        info.save(out, this.metaData.isSecondaryPayloads());
      }
    }
    out.writeBoolean(false);
  }

  /**
   * Payloads whose id has no mapping (get returns 0) stay as they are. A remapped payload is
   * removed before setCallTreeId and inserted again afterwards, so no stored key changes while it
   * is in the map.
   */
  public void remapCallTreeIds(int[] oldIds, int[] newIds, boolean merging)
  {
    IdRemapper map = new IdRemapperImpl();
    for (int i = 0; i < oldIds.length; i++) {
      map.put(oldIds[i], newIds[i]);
    }

    List newPayloads = new ArrayList();
    Iterator iterator = this.payloads.values().iterator();
    while (iterator.hasNext()) {
      BasePayloadInfo payload = (BasePayloadInfo)iterator.next();
      if (payload == null) continue;
      int oldId = payload.getCallTreeId();
      int newId = map.get(oldId);
      if (newId == 0)
        continue;
      iterator.remove();
      payload.setCallTreeId(newId);
      newPayloads.add(payload);
    }

    for (int i = 0; i < newPayloads.size(); i++) {
      BasePayloadInfo payload = (BasePayloadInfo)newPayloads.get(i);
      // With merging, a payload folds into an equal stored one without overflow trimming;
      // otherwise put replaces it. For example, old id 3 mapped to 9 merges into a payload that
      // already has id 9.
      if (merging)
        mergePayload(payload, false);
      else
        this.payloads.put(payload, payload);
    }
  }

  public void setCallTreeEnabled(boolean callTreeEnabled) {
    this.callTreeEnabled = callTreeEnabled;
  }

  /**
   * Kept for future payloads and also added to every payload stored now.
   */
  public void setExtraDescriptors(ConcurrentHashMap extraDescriptors) {
    this.extraDescriptors = extraDescriptors;
    Iterator iterator = this.payloads.values().iterator();
    while (iterator.hasNext()) {
      BasePayloadInfo payload = (BasePayloadInfo)iterator.next();
      payload.addAllDescriptors(extraDescriptors);
    }
  }

  /**
   * Only affects later payloads; stored payloads keep the descriptors they already have.
   */
  public void clearExtraDescriptors() {
    this.extraDescriptors = null;
  }

  public boolean isAnnotateSecond() {
    return this.annotateSecond;
  }

  /**
   * Enabling either annotation takes callTreeEnabled from the metadata; disabling it leaves
   * callTreeEnabled unchanged.
   */
  public void setAnnotateSecond(boolean annotateSecond) {
    this.annotateSecond = annotateSecond;
    if (annotateSecond)
      this.callTreeEnabled = this.metaData.isAnnotatePayloads();
  }

  public boolean isAnnotateFirst()
  {
    return this.annotateFirst;
  }

  public void setAnnotateFirst(boolean annotateFirst)
  {
    this.annotateFirst = annotateFirst;
    if (annotateFirst)
      this.callTreeEnabled = this.metaData.isAnnotatePayloads();
  }

  /**
   * Events are appended only while the primary list exists, that is, after recording has started;
   * otherwise they are dropped.
   */
  public void addEvents(CircularEventList events)
  {
    synchronized (this.lock) {
      if (this.primaryEvents != null)
        for (BaseProbeEvent event : (Iterable<BaseProbeEvent>)events)
          this.primaryEvents.add(event);
    }
  }

  /**
   * A cap of 0 applies to lists created later; existing lists keep their capacity. This setter
   * does not take the lock.
   */
  public void setSealed(boolean sealed)
  {
    this.sealed = sealed;
    if (sealed) this.eventCap = 0;
  }

  /**
   * Passed to entry.addEvent and entry.updateTime.
   */
  public void setSampling(boolean sampling) {
    this.sampling = sampling;
  }

  /**
   * writeHeapTags writes tags only when this flag is set and Agent.hasHeapDump() is true.
   */
  public void setHeapDumpEnabled(boolean heapDumpEnabled) {
    this.heapDumpEnabled = heapDumpEnabled;
  }
}
