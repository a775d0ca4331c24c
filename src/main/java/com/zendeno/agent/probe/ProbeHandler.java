/*
 * Central static store and serializer for probe data: it gives payload keys shared descriptors,
 * keeps deduplicated payload copies in ring buffers per call-tree id, and writes metadata,
 * telemetry, events and payloads to byte arrays or files. Payloads enter through
 * addCallTreePayload, which merges repeats through a per-thread duplicate map and files new copies
 * in callTreePayloadMap. movePayloads re-keys them when call-tree ids change, and getBytes,
 * savePayloads and consolidateDescriptors read them back out. Each descriptor carries an active
 * flag that is set once it has been written out and cleared by resetDescriptorTransfer. Saving
 * takes three calls in order: startSave, savePayloads, then finishSave.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.collect.ProbeDebug;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.collect.ProbeRecorder;
import com.zendeno.agent.probe.collect.SnapshotReader;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetaDataProbe;
import com.zendeno.agent.probe.structures.PayloadOrigin;
import com.zendeno.agent.probe.structures.PayloadRingBuffer;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.support.ProbeException;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.NativePaths;
import com.zendeno.agent.util.collections.primitive.LongIterator;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeHandler {
	/**
	 * Reads the JVM's sun.arch.data.model property. CallSite uses it to choose between the 32-bit
	 * and the 64-bit byte swap of method ids.
	 */
	public static final boolean IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));
	/**
	 * Maps an Integer call-tree id to the PayloadRingBuffer of payload copies filed under it. The
	 * same map is given to the JavaCollector below, is emptied by reset and is re-keyed by
	 * movePayload.
	 */
	private static final ConcurrentHashMap callTreePayloadMap = new ConcurrentHashMap();
	/**
	 * Maps a key string to its Descriptor. It is volatile because consolidateDescriptors and
	 * resetDifferentialDataTransfer replace the whole map, while descriptor lookups read it
	 * without a lock.
	 */
	private static volatile ConcurrentHashMap stringToDescriptors = new ConcurrentHashMap();
	/**
	 * Non-null only while consolidateDescriptors builds a replacement map. During that window
	 * addCallTreePayload adds these descriptors to every payload it receives.
	 */
	public static volatile ConcurrentHashMap tempNewDescriptors;
	/**
	 * Guards creation of new descriptors together with nextDescriptorIndex. Indices start at 1 and
	 * go back to 1 whenever the descriptor map is reset.
	 */
	private static final Object descriptorMonitor = new Object();
	private static int nextDescriptorIndex = 1;
	private static final JavaCollector javaCollector = new JavaCollector(callTreePayloadMap, false);
	public static long resetTime;
	private static ConcurrentHashMap interceptionMethodNameToId = new ConcurrentHashMap();
	/**
	 * Per-thread scratch payload. getOrigin, initTimestamp and initTime let the recorder fill it
	 * first, then copy its timing into the real payload.
	 */
	public static ThreadLocal tempPayloadTL = new PayloadThreadLocal();
	/**
	 * reset walks these weak references under the list's lock. It clears each live map and drops
	 * each entry whose map has been collected.
	 */
	final static LinkedList duplicateMaps = new LinkedList();
	/**
	 * Per-thread map from a payload to its stored copy. addCallTreePayload uses it to find an
	 * equal payload already filed, so it merges into that copy instead of storing another.
	 */
	private static ThreadLocal duplicateMapsTL = new WeakMapThreadLocal();
	/**
	 * -1 means sampling has not started. doSampling records the first sample time here, and
	 * telemetry times are measured from it.
	 */
	public static long startTime = -1;
	/**
	 * The default of 5000 is pushed to every collector by setProbeCaps.
	 */
	private static int eventCap = 5000;
	/**
	 * Capacity given to each newly created PayloadRingBuffer. Changing it does not resize buffers
	 * that already exist.
	 */
	public static int payloadCap = 50;
	private static ControlSampler controlObjectSampler = new ControlSampler();
	/**
	 * Non-null only between a successful startSave and either finishSave or a save failure.
	 */
	private static DataOutputStream saveOut;
	/**
	 * Collects the descriptors referenced while startSave writes probe data. savePayloads uses it
	 * to also write descriptors that are no longer in stringToDescriptors.
	 */
	private static Set usedSaveDescriptors;

	private static native long createInterceptionMethodId(String methodName);

	public static native CallSite getCallSite0(long threadId, boolean create);

	public static native void fillPayloadInfo0(long[] data, int type, boolean withId, long threadId, int requestCount, long[] requests);

	private static native int getSnapshotId0(byte[] data, long threadId);

	/**
	 * Caches the native id for each name, and a null name is stored as "<null>". Two threads may
	 * both call the native create for the same name, but putIfAbsent lets the first stored id win,
	 * so both return the same id.
	 */
	public static long getInterceptionMethodId(String methodName) {
		if (methodName == null) {
			methodName = "<null>";
		}

		Long id = (Long)interceptionMethodNameToId.get(methodName);
		if (id == null) {
			id = createInterceptionMethodId(methodName);
			Long existing = (Long)interceptionMethodNameToId.putIfAbsent(methodName, id);
			if (existing != null) {
				id = existing;
			}
		}

		return id;
	}

	public static native long enterInterceptionMethod0(long methodId, long threadId);

	public static native void exitInterceptionMethod0(long callSiteId, long threadId);

	public static int getSnapshotId(byte[] data, long threadId) {
		return getSnapshotId0(data, threadId);
	}

	public static int getEventCap() {
		return eventCap;
	}

	/**
	 * Only buffers created after this call use the new payload cap. The event cap is pushed at
	 * once to every existing collector.
	 */
	private static void setProbeCaps(final int newEventCap, final int newPayloadCap) {
		payloadCap = newPayloadCap;
		eventCap = newEventCap;
		ProbeInterceptorContext[] allContexts = ProbeHandler.getJavaCollector().allContexts;

		for (int i = 0; i < allContexts.length; ++i) {
			ProbeInterceptorContext context = allContexts[i];

			context.getCollector().setEventCap(newEventCap);
		}
	}

	/**
	 * Rebuilds the descriptor map from only the descriptors that payloads in the ring buffers
	 * still reference, and drops all others. tempNewDescriptors is published first so that
	 * payloads arriving meanwhile receive the new descriptors. On any throwable the window is
	 * closed and the old map stays in use.
	 */
	public static void consolidateDescriptors() {
		try {
			ConcurrentHashMap descriptors = new ConcurrentHashMap();
			tempNewDescriptors = descriptors;
			Iterator bufferIterator = callTreePayloadMap.values().iterator();

			while (true) {
				while (bufferIterator.hasNext()) {
					PayloadRingBuffer buffer = (PayloadRingBuffer)bufferIterator.next();
					if (buffer != null) {
						BasePayloadInfo[] payloads = buffer.payloads;
						if (payloads != null) {
							int payloadCount = payloads.length;

							for (int i = 0; i < payloadCount; ++i) {
								BasePayloadInfo payload = payloads[i];
								// Null slots are skipped. The key is the descriptor's toString, so
								// when two descriptors render as the same string, the one met last
								// is kept.
								if (payload != null && payload.getDescriptor() != null) {
									if (payload.getDescriptor().toString() != null) {
										descriptors.put(payload.getDescriptor().toString(), (Descriptor) payload.getDescriptor());
									}
								}
							}
						}
					}
				}

				ProbeInterceptorContext[] allContexts = getJavaCollector().allContexts;
				int contextCount = allContexts.length;

				for (int i = 0; i < contextCount; ++i) {
					ProbeInterceptorContext context = allContexts[i];
					// Each collector gets the new map before stringToDescriptors is swapped and
					// loses it only after the swap.
					context.getCollector().setExtraDescriptors(descriptors);
				}

				stringToDescriptors = descriptors;
				tempNewDescriptors = null;
				ProbeInterceptorContext[] allContextsAfter = getJavaCollector().allContexts;
				int contextCountAfter = allContextsAfter.length;

				for (int i = 0; i < contextCountAfter; ++i) {
					ProbeInterceptorContext context = allContextsAfter[i];
					context.getCollector().clearExtraDescriptors();
				}
				break;
			}
		} catch (Throwable t) {
			tempNewDescriptors = null;
		}
	}

	/**
	 * Descriptor arguments are returned unchanged. Any other object is keyed by its toString, and
	 * a null object or a null string becomes "<null>". A lock-free lookup comes first, then a
	 * second check under descriptorMonitor, so threads racing on a new key get one descriptor and
	 * use up one index. For example, the first new key after a reset gets index 1 and the next
	 * gets 2.
	 */
	public static Descriptor getZendeNoDescriptor(Object object) {
		if (object instanceof Descriptor) {
			return (Descriptor)object;
		} else {
			String key;
			if (object == null) {
				key = "<null>";
			} else {
				key = object.toString();
				if (key == null) {
					key = "<null>";
				}
			}

			Descriptor descriptor = (Descriptor)stringToDescriptors.get(key);
			if (descriptor != null) {
				return descriptor;
			} else {
				synchronized (descriptorMonitor) {
					Descriptor existing = (Descriptor)stringToDescriptors.get(key);
					if (existing != null) {
						return existing;
					} else {
						int index = nextDescriptorIndex++;
						descriptor = new Descriptor(index, key);
						stringToDescriptors.put(key, descriptor);
						return descriptor;
					}
				}
			}
		}
	}

	/**
	 * Lets the recorder close the payload's timing through endPayload, and returns the same object
	 * so calls can be chained.
	 */
	public static BasePayloadInfo fillTiming(ProbeInterceptorContext context, BasePayloadInfo payload) {
		context.getRecorder().endPayload(payload);
		return payload;
	}

	/**
	 * Like fillTiming, but uses the recorder's registerPayload.
	 */
	public static BasePayloadInfo fillTimingAndId(ProbeInterceptorContext context, BasePayloadInfo payload) {
		context.getRecorder().registerPayload(payload);
		return payload;
	}

	/**
	 * Calls clear on every stored payload of the given type. Buffers and map entries stay in
	 * place.
	 */
	public static void clearPayload(int type) {
		Iterator bufferIterator = callTreePayloadMap.values().iterator();

		while (true) {
			while (bufferIterator.hasNext()) {
				PayloadRingBuffer buffer = (PayloadRingBuffer)bufferIterator.next();
				if (buffer != null) {
					BasePayloadInfo[] payloads = buffer.payloads;
					if (payloads != null) {
						int payloadCount = payloads.length;

						for (int i = 0; i < payloadCount; ++i) {
							BasePayloadInfo payload = payloads[i];
							if (payload != null && payload.getType() == type) {
								payload.clear();
							}
						}
					}
				}
			}

			return;
		}
	}

	/**
	 * Payloads with call-tree id 0 are ignored. An equal payload already in this thread's
	 * duplicate map is merged into the stored copy. Otherwise a clone, not the passed object, goes
	 * into both the duplicate map and the buffer for its call-tree id. Any throwable is swallowed
	 * so the probe path carries on.
	 */
	public static void addCallTreePayload(BasePayloadInfo payload) {
		if (payload.getCallTreeId() != 0) {
			try {
				ConcurrentHashMap newDescriptors = ProbeHandler.tempNewDescriptors;
				if (newDescriptors != null) {
					payload.addAllDescriptors(newDescriptors);
				}

				ConcurrentHashMap duplicateMap = (ConcurrentHashMap)ProbeHandler.duplicateMapsTL.get();
				BasePayloadInfo existing = (BasePayloadInfo)duplicateMap.get(payload);
				PayloadRingBuffer buffer;
				if (existing != null) {
					existing.merge(payload);
				} else {
					BasePayloadInfo copy = (BasePayloadInfo)payload.clone();
					duplicateMap.put(copy, copy);
					Integer callTreeId = copy.getCallTreeId();
					buffer = (PayloadRingBuffer) ProbeHandler.callTreePayloadMap.get(callTreeId);
					// The first payload seen for a call-tree id creates that id's buffer, sized by
					// payloadCap.
					if (buffer == null) {
						PayloadRingBuffer newBuffer = new PayloadRingBuffer(copy, ProbeHandler.payloadCap, duplicateMap);
						ProbeHandler.callTreePayloadMap.put(callTreeId, newBuffer);
					} else {
						buffer.addPayload(copy, duplicateMap);
					}
				}
			} catch (Throwable t) {
				;
			}
		}
	}

	/**
	 * Fills this thread's scratch payload through registerPayload and wraps it in a PayloadOrigin.
	 * The scratch object is reused on every call from the same thread.
	 */
	public static PayloadOrigin getOrigin(ProbeInterceptorContext context) {
		BasePayloadInfo payload = (BasePayloadInfo) tempPayloadTL.get();
		fillTimingAndId(context, payload);
		return new PayloadOrigin(payload);
	}

	/**
	 * A null payload is returned without touching the recorder. Otherwise the scratch payload
	 * receives timing through endPayload, and its timestamp is copied into the payload.
	 */
	public static BasePayloadInfo initTimestamp(ProbeInterceptorContext context, BasePayloadInfo payload) {
		if (payload != null) {
			BasePayloadInfo temp = (BasePayloadInfo) tempPayloadTL.get();
			fillTiming(context, temp);
			payload.initTimestamp(temp);
		}

		return payload;
	}

	/**
	 * Same steps as initTimestamp, except the scratch timing is copied through initTime.
	 */
	public static BasePayloadInfo initTime(ProbeInterceptorContext context, BasePayloadInfo payload) {
		if (payload != null) {
			BasePayloadInfo temp = (BasePayloadInfo) tempPayloadTL.get();
			fillTiming(context, temp);
			payload.initTime(temp);
		}

		return payload;
	}

	/**
	 * Check if the given method is the target method.
	 */
	public static boolean isTargetMethod(String name, String desc, String targetName, String targetDesc) {
		// A null name throws NullPointerException, and so does a null desc once the names match.
		return name.equals(targetName) && desc.equals(targetDesc);
	}

	/**
	 * The duplicate maps are cleared together with the buffers. Without that, later payloads would
	 * merge into copies that no buffer holds any more. resetTime records the agent counter at the
	 * moment of the reset.
	 */
	public static void reset() {
		synchronized (duplicateMaps) {
			Iterator mapIterator = duplicateMaps.iterator();

			while (mapIterator.hasNext()) {
				WeakReference reference = (WeakReference)mapIterator.next();
				Map map = (Map)reference.get();
				if (map == null) {
					mapIterator.remove();
				} else {
					map.clear();
				}
			}
		}

		callTreePayloadMap.clear();
		resetTime = Agent.getCounter();
	}

	/**
	 * Performs the full reset: buffers, transmitted call trees, trigger state, telemetry times,
	 * every collector, startTime (so the next doSampling starts over), and the events of the given
	 * thread managers. On JVMTI 1.1 it also removes trigger probes and resets the registry.
	 * Descriptors and their index restart last. A null managers array is skipped.
	 */
	static void resetDifferentialDataTransfer(ZendeNoThreadManager[] managers) {
		reset();
		getJavaCollector().transmittedProbeCallTrees.clear();
		synchronized (getJavaCollector().telemetryTimes) {
			TriggerInterceptor.getInstance().reset();
			getJavaCollector().telemetryTimes.reset();
			ProbeInterceptorContext[] allContexts = getJavaCollector().allContexts;
			int contextCount = allContexts.length;

			for (int i = 0; i < contextCount; ++i) {
				ProbeInterceptorContext context = allContexts[i];
				context.getCollector().reset();
			}

			startTime = -1;
			int managerCount;
			if (managers != null) {
				managerCount = managers.length;

				for (int i = 0; i < managerCount; ++i) {
					ZendeNoThreadManager manager = managers[i];
					manager.resetEvents();
				}
			}

			if (Agent.isJvmti11()) {
				getJavaCollector().removeTriggerProbes();
				ProbeRegistry.reset();
			}
		}

		synchronized (descriptorMonitor) {
			stringToDescriptors = new ConcurrentHashMap();
			nextDescriptorIndex = 1;
		}
	}

	public static JavaCollector getJavaCollector() {
		return javaCollector;
	}

	/**
	 * oldIds[i] is renamed to newIds[i], so newIds must be at least as long as oldIds. Only
	 * recording contexts remap their ids. Stored buffers move only when at least one recording
	 * collector has call trees enabled, and they move through the current thread's duplicate map.
	 */
	static void movePayloads(int[] oldIds, int[] newIds, boolean merge) {
		boolean callTreeEnabled = false;
		ProbeInterceptorContext[] allContexts = getJavaCollector().allContexts;
		int contextCount = allContexts.length;

		for (int i = 0; i < contextCount; ++i) {
			ProbeInterceptorContext context = allContexts[i];
			if (context.isRecording()) {
				PayloadCollector interceptor = context.getCollector();
				interceptor.remapCallTreeIds(oldIds, newIds, merge);
				callTreeEnabled |= interceptor.isCallTreeEnabled();
			}
		}

		if (callTreeEnabled) {
			Map duplicateMap = (Map)duplicateMapsTL.get();

			for (int i = 0; i < oldIds.length; ++i) {
				movePayload(oldIds[i], newIds[i], merge, duplicateMap);
			}
		}

	}

	/**
	 * Removes the buffer under oldId. When merging, slots below capacity are taken out of the
	 * duplicate map and re-added under newId. Slots past capacity are merged into newId's buffer,
	 * or skipped if newId has none. For example, with capacity 50 and 51 slots, slots 0 to 49 are
	 * re-added and slot 50 is merged. Without merging, ids are rewritten and the whole buffer
	 * replaces any buffer under newId.
	 */
	private static void movePayload(int oldId, int newId, boolean merge, Map duplicateMap) {
		PayloadRingBuffer buffer = (PayloadRingBuffer) callTreePayloadMap.remove(Integer.valueOf(oldId));
		if (buffer != null) {
			BasePayloadInfo[] payloads;
			int index;
			BasePayloadInfo payload;
			if (merge) {
				payloads = buffer.payloads;
				if (payloads != null) {
					for (int i = 0; i < payloads.length && i < buffer.capacity; ++i) {
						payload = payloads[i];
						if (payload != null) {
							duplicateMap.remove(payload);
							payload.setCallTreeId(newId);
							addCallTreePayload(payload);
						}
					}

					for (index = buffer.capacity; index < payloads.length; ++index) {
						payload = payloads[index];
						if (payload != null) {
							duplicateMap.remove(payload);
							payload.setCallTreeId(newId);
							PayloadRingBuffer target = (PayloadRingBuffer) callTreePayloadMap.get(Integer.valueOf(newId));
							if (target != null) {
								target.mergePayload(payload);
							}
						}
					}
				}
			} else {
				payloads = buffer.payloads;
				if (payloads != null) {
					index = payloads.length;

					for (int i = 0; i < index; ++i) {
						payload = payloads[i];
						if (payload != null) {
							duplicateMap.remove(payload);
							payload.setCallTreeId(newId);
						}
					}
				}

				callTreePayloadMap.put(Integer.valueOf(newId), buffer);
			}
		}

	}

	/**
	 * Writes an optional leading completeness flag, which is false for a null collector, followed
	 * by the writeMetaData records. Returns null after printing the error if writing fails.
	 */
	public static byte[] getMetaData(JavaCollector collector, boolean omitCompleteFlag) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (!omitCompleteFlag) {
				out.writeBoolean(collector == null ? false : collector.interceptorMapComplete);
			}

			writeMetaData(collector == null ? null : collector.allContexts, out);
			return bytes.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Each enabled context is written as true, name, limit, a metadata-present flag and then the
	 * metadata. Disabled contexts are left out, and the false at the end marks the end of the
	 * list. putMetaData reads this same layout for version 30 and above.
	 */
	public static void writeMetaData(ProbeInterceptorContext[] contexts, DataOutputStream out) throws IOException {
		if (contexts != null) {
			for (int i = 0; i < contexts.length; ++i) {
				ProbeInterceptorContext context = contexts[i];
				if (!context.isDisabled()) {
					out.writeBoolean(true);
					out.writeUTF(context.getName());
					out.writeInt(context.getLimit());
					MetaDataImpl metaData = context.getMetaData();
					if (metaData == null) {
						out.writeBoolean(false);
					} else {
						out.writeBoolean(true);
						metaData.write(out);
					}
				}
			}
		}

		// write as last
		out.writeBoolean(false);
	}

	/**
	 * Versions below 30 get three built-in contexts with ids -1, -2 and -3. These are followed by
	 * a count-prefixed list of id and name pairs, each named "probe" plus its id. Newer versions
	 * read the flag-prefixed records. After a parse error, the contexts read so far are still
	 * passed to initProbes.
	 */
	static void putMetaData(JavaCollector collector, byte[] data, int version) {
		ArrayList contexts = new ArrayList();

		try {
			DataInput input = new DataInputStream(new ByteArrayInputStream(data));
			if (version < 30) {
				contexts.add(new ProbeInterceptorContext("builtin.JdbcProbe", SnapshotReader.class, new MetaDataProbe(ProbeMetaData.create("JDBC").payload(true)), -1));
				contexts.add(new ProbeInterceptorContext("builtin.JmsProbe", SnapshotReader.class, new MetaDataProbe(ProbeMetaData.create("JMS").payload(true)), -2));
				contexts.add(new ProbeInterceptorContext("builtin.JndiProbe", SnapshotReader.class, new MetaDataProbe(ProbeMetaData.create("JNDI").payload(true)), -3));
				int probeCount = input.readInt();

				for (int i = 0; i < probeCount; ++i) {
					int probeId = input.readInt();
					String probeName = input.readUTF();
					contexts.add(new ProbeInterceptorContext("probe" + probeId, SnapshotReader.class, new MetaDataProbe(ProbeMetaData.create(probeName).payload(true)), probeId));
				}
			} else {
				while (input.readBoolean()) {
					String name = input.readUTF();
					int limit = input.readInt();
					MetaDataImpl metaData = null;
					if (input.readBoolean()) {
						metaData = new MetaDataImpl();
						metaData.read(input, name, version);
					}

					contexts.add(new ProbeInterceptorContext(name, SnapshotReader.class, new MetaDataProbe(metaData), limit));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		collector.initProbes(contexts);
	}

	/**
	 * Marks every current descriptor inactive, so the next getBytes writes each referenced
	 * descriptor again.
	 */
	public static void resetDescriptorTransfer() {
		try {
			Iterator descriptorIterator = stringToDescriptors.values().iterator();

			while (descriptorIterator.hasNext()) {
				Descriptor descriptor = (Descriptor)descriptorIterator.next();
				descriptor.setActive(false);
			}
		} catch (Throwable t) {
			;
		}

	}

	/**
	 * Command 87 passes a name and two booleans to Agent.setProbeRecording. Command 90 reads a
	 * name, an enabled flag and a TrackingInfo with no size limit. Any other command is only
	 * reported.
	 */
	static void setProbeRecording(int command, byte[] data) {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			if (command == 87) {
				Agent.setProbeRecording(input.readUTF(), input.readBoolean(), input.readBoolean(), false);
			} else if (command == 90) {
				String probeName = input.readUTF();
				boolean enabled = input.readBoolean();
				TrackingInfo trackingInfo = new TrackingInfo();
				trackingInfo.read(input, Integer.MAX_VALUE);
				Agent.setProbeTracking(probeName, trackingInfo, enabled, false);
			} else {
				System.err.println("ZendeNo> unknown probe command " + command);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Reuses the collector's shared bos and dos streams, resetting bos first. Only enabled
	 * contexts whose collector needs a flush are written, each as true, name and flags, and a
	 * false closes the list.
	 */
	static byte[] getProbeRecording() {
		try {
			javaCollector.bos.reset();
			DataOutputStream out = javaCollector.dos;
			ProbeInterceptorContext[] allContexts = getJavaCollector().allContexts;
			int contextCount = allContexts.length;

			for (int i = 0; i < contextCount; ++i) {
				ProbeInterceptorContext context = allContexts[i];
				if (!context.isDisabled() && context.getCollector().needsFlush()) {
					out.writeBoolean(true);
					out.writeUTF(context.getName());
					context.getCollector().writeFlags(out);
				}
			}

			out.writeBoolean(false);
			return javaCollector.bos.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * The temporary file name is decoded on the first call and marked for deletion on exit; later
	 * calls overwrite the same file. The layout is the sample count and times, then a record for
	 * each enabled context that has data, then false. The telemetryTimes lock keeps doSampling
	 * from adding a time while they are written. Returns false on any error.
	 */
	static boolean getTelemetryData(JavaCollector collector, byte[] path) {
		try {
			if (collector.tempFileName == null) {
				collector.tempFileName = NativePaths.decodePath(path);
				ConfigUtil.deleteOnExit(new File(collector.tempFileName));
			}

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
			TelemetryTimes telemetryTimes = collector.telemetryTimes;
			synchronized (telemetryTimes) {
				out.writeInt(telemetryTimes.size());

				int index;
				for (index = 0; index < telemetryTimes.size(); ++index) {
					out.writeInt(telemetryTimes.get(index));
				}

				ProbeInterceptorContext[] allContexts = collector.allContexts;
				int contextCount = allContexts.length;

				for (int i = 0; i < contextCount; ++i) {
					ProbeInterceptorContext context = allContexts[i];
					if (!context.isDisabled() && context.getCollector().hasData()) {
						out.writeBoolean(true);
						out.writeUTF(context.getName());
						context.getCollector().writeTelemetry(out, true);
					}
				}

				out.writeBoolean(false);
				out.close();
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes to the same temporary file as getTelemetryData, and returns null for an unknown probe
	 * or an error. The snapshot is followed by each descriptor it referenced, and each of those is
	 * marked active. The result holds the recorder's histogram array at index 0 and its counter
	 * values as a long[] at index 1.
	 */
	static Object[] getEventData(JavaCollector collector, String probeName, byte[] path, ZendeNoThreadManager[] managers) {
		try {
			if (collector.tempFileName == null) {
				collector.tempFileName = NativePaths.decodePath(path);
				ConfigUtil.deleteOnExit(new File(collector.tempFileName));
			}

			Object[] result = new Object[2];
			ProbeInterceptorContext context = collector.getProbeContext(probeName);
			if (context == null) {
				return null;
			} else {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
				ProbeRecorder recorder = new ProbeRecorder(collector.transmittedProbeCallTrees);
				HashSet descriptors = new HashSet();
				context.getCollector().writeSnapshot(out, new byte[8], recorder, true, descriptors, managers);
				Iterator descriptorIterator = descriptors.iterator();

				while (descriptorIterator.hasNext()) {
					Descriptor descriptor = (Descriptor)descriptorIterator.next();
					out.writeBoolean(true);
					descriptor.writeTo(out);
					descriptor.setActive(true);
				}

				out.writeBoolean(false);
				out.close();
				result[0] = recorder.getHistogram().toArray();
				long[] values = new long[recorder.getCounter().size()];
				int index = 0;
				LongIterator valueIterator = recorder.getCounter().iterator();

				while (valueIterator.hasNext()) {
					values[index++] = valueIterator.next();
				}

				result[1] = values;
				return result;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes two payload sections, each ending in false. The first covers the given call-tree ids.
	 * The second covers their negatives, which are written into the caller's array: {5, 7} becomes
	 * {-5, -7}. Descriptors referenced in either section that are still inactive follow and are
	 * marked active, so later calls skip them.
	 */
	static byte[] getBytes(JavaCollector collector, int[] callTreeIds) {
		try {
			Collection payloads = collector.payloadMerger.select(collector.callTreePayloadMap, callTreeIds);
			collector.bos.reset();
			HashSet descriptors = new HashSet();
			writeCalltreePayloads(collector, payloads, descriptors);
			collector.payloadMerger.clear();
			collector.dos.writeBoolean(false);

			for (int i = 0; i < callTreeIds.length; ++i) {
				callTreeIds[i] = -callTreeIds[i];
			}

			payloads = collector.payloadMerger.select(collector.callTreePayloadMap, callTreeIds);
			writeCalltreePayloads(collector, payloads, descriptors);
			collector.payloadMerger.clear();
			collector.dos.writeBoolean(false);
			Iterator descriptorIterator = descriptors.iterator();

			while (descriptorIterator.hasNext()) {
				Descriptor descriptor = (Descriptor)descriptorIterator.next();
				if (!descriptor.isActive()) {
					collector.dos.writeBoolean(true);
					descriptor.writeTo(collector.dos);
					descriptor.setActive(true);
				}
			}

			collector.dos.writeBoolean(false);
			return collector.bos.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Only payloads with a count above zero are written, each preceded by true. The caller writes
	 * the terminating false.
	 */
	private static void writeCalltreePayloads(JavaCollector collector, Collection payloads, Set descriptors) throws IOException {
		Iterator payloadIterator = payloads.iterator();

		while (payloadIterator.hasNext()) {
			BasePayloadInfo payload = (BasePayloadInfo)payloadIterator.next();
			if (payload.getCount() > 0) {
				collector.dos.writeBoolean(true);
				payload.write(collector.dos);
				if (payload.getDescriptor() != null) {
					descriptors.add(payload.getDescriptor());
				}
			}
		}

	}

	/**
	 * Holds the telemetryTimes lock while writing the sample times and then each context's record,
	 * so the time list cannot grow mid-write. One 8-byte buffer is shared by all snapshot writes.
	 */
	private static void saveProbeData(DataOutputStream out, Set descriptors, ZendeNoThreadManager[] managers) throws IOException {
		TelemetryTimes telemetryTimes = javaCollector.telemetryTimes;
		synchronized (telemetryTimes) {
			out.writeInt(telemetryTimes.size());

			int index;
			for (index = 0; index < telemetryTimes.size(); ++index) {
				out.writeInt(telemetryTimes.get(index));
			}

			byte[] buffer = new byte[8];
			ProbeInterceptorContext[] allContexts = getJavaCollector().allContexts;
			int contextCount = allContexts.length;

			for (int i = 0; i < contextCount; ++i) {
				ProbeInterceptorContext context = allContexts[i];
				writeProbeData(out, descriptors, buffer, context, managers);
			}

			out.writeBoolean(false);
		}
	}

	/**
	 * Disabled contexts write nothing. Enabled ones write true and their name, then snapshot, heap
	 * tags, telemetry and payloads in that order.
	 */
	private static void writeProbeData(DataOutputStream out, Set descriptors, byte[] buffer, ProbeInterceptorContext context, ZendeNoThreadManager[] managers) throws IOException {
		if (!context.isDisabled()) {
			out.writeBoolean(true);
			out.writeUTF(context.getName());
			context.getCollector().writeSnapshot(out, buffer, null, false, descriptors, managers);
			context.getCollector().writeHeapTags(out);
			context.getCollector().writeTelemetry(out, false);
			context.getCollector().writePayloads(out);
		}
	}

	/**
	 * Returns whether a save was open. If close fails, handleSaveFailure has already set saveOut
	 * to null, so the result is false.
	 */
	static boolean finishSave() {
		if (saveOut != null) {
			try {
				saveOut.close();
			} catch (Throwable t) {
				handleSaveFailure(t);
			}
		}

		boolean saved = saveOut != null;
		saveOut = null;
		usedSaveDescriptors = null;
		return saved;
	}

	/**
	 * Does nothing unless startSave succeeded. After the payloads and a false, every current
	 * descriptor is written and removed from usedSaveDescriptors. The used descriptors left over
	 * are then written, so a descriptor found in both sets is written once.
	 */
	static void savePayloads() {
		if (saveOut != null) {
			try {
				Iterator iterator = callTreePayloadMap.values().iterator();

				while (iterator.hasNext()) {
					PayloadRingBuffer buffer = (PayloadRingBuffer)iterator.next();
					if (buffer != null) {
						BasePayloadInfo[] payloads = buffer.payloads;
						if (payloads != null) {
							int payloadCount = payloads.length;

							for (int i = 0; i < payloadCount; ++i) {
								BasePayloadInfo payload = payloads[i];
								if (payload != null && payload.getCount() > 0) {
									saveOut.writeBoolean(true);
									payload.save(saveOut, false);
								}
							}
						}
					}
				}

				saveOut.writeBoolean(false);
				iterator = stringToDescriptors.values().iterator();

				while (iterator.hasNext()) {
					Descriptor descriptor = (Descriptor)iterator.next();
					saveOut.writeBoolean(true);
					descriptor.writeTo(saveOut);
					usedSaveDescriptors.remove(descriptor);
				}

				iterator = usedSaveDescriptors.iterator();

				while (iterator.hasNext()) {
					Descriptor descriptor = (Descriptor)iterator.next();
					saveOut.writeBoolean(true);
					descriptor.writeTo(saveOut);
				}

				saveOut.writeBoolean(false);
			} catch (Throwable t) {
				handleSaveFailure(t);
			}

		}
	}

	/**
	 * On failure handleSaveFailure clears the save state, so savePayloads does nothing and
	 * finishSave returns false.
	 */
	static void startSave(byte[] path, ZendeNoThreadManager[] managers) {
		try {
			saveOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(NativePaths.decodePath(path))));
			usedSaveDescriptors = new HashSet();
			saveProbeData(saveOut, usedSaveDescriptors, managers);
			callTreePayloadMap.values().iterator();
		} catch (Throwable t) {
			handleSaveFailure(t);
		}

	}

	/**
	 * Prints the failure, closes the stream while ignoring errors, and clears both save fields.
	 */
	private static void handleSaveFailure(Throwable failure) {
		failure.printStackTrace();

		try {
			saveOut.close();
		} catch (Throwable t) {
			;
		}

		saveOut = null;
		usedSaveDescriptors = null;
	}

	/**
	 * Returns 0 when no probe has the given name.
	 */
	static long getControlObjectTag(JavaCollector collector, String probeName, int id) {
		ProbeInterceptorContext context = collector.getProbeContext(probeName);
		return context != null ? context.getCollector().getTagForId(id) : 0L;
	}

	/**
	 * The first call only records the start time and interrupts the sampler. Later calls ask each
	 * enabled context to update telemetry at the current sample index. If any context reports an
	 * update, the elapsed time is added in 10 ms units; a start of 1000 and a now of 1250 add 25.
	 */
	public static void doSampling() {
		synchronized (javaCollector.telemetryTimes) {
			long now = System.currentTimeMillis();
			if (startTime == -1) {
				startTime = now;
				ProbeHandler.controlObjectSampler.interrupt();
			} else {
				int sampleCount = javaCollector.telemetryTimes.size();
				boolean updated = false;
				ProbeInterceptorContext[] allContexts = ProbeHandler.getJavaCollector().allContexts;
				int contextCount = allContexts.length;

				for (int i = 0; i < contextCount; ++i) {
					ProbeInterceptorContext context = allContexts[i];
					if (!context.isDisabled()) {
						// updateTelemetry runs first for every enabled context. updated becomes
						// true if this context or any earlier one reported an update.
						updated = !context.getCollector().updateTelemetry(sampleCount) && !updated ? false : true;
					}
				}

				if (updated) {
					javaCollector.telemetryTimes.add((int)((now - startTime) / 10L));
				}
			}
		}
	}

	/**
	 * Caps default to their current values when the attributes are absent. Custom probes are
	 * created before the probes list is read. A probe with an empty or missing enabled attribute
	 * keeps its toggle state. Whatever fails, the finally block starts recording for
	 * annotate-second collectors and, with debugging on, hands the sampler the contexts, starts it
	 * if needed and wakes it.
	 */
	public static void updateProbeConfig(final XMLElement config, final boolean reconfigure) {
		try {
			ProbeHandler.setProbeCaps(config.getIntAttribute("perThreadEventCap", ProbeHandler.getEventCap()), config.getIntAttribute("payloadCap", ProbeHandler.payloadCap));
			XMLElement customProbes = ConfigUtil.findChildElement(config, ConfigUtil.customProbesKey, false);
			if (customProbes != null) {
				createCustomProbes(customProbes.getChildren().iterator());
			}
			Iterator children = ConfigUtil.findChildElement(config, "probes").getChildren().iterator();

			while (true) {
				while (true) {
					XMLElement probeElement;
					String probeName;
					do {
						if (!children.hasNext()) {
							return;
						}

						probeElement = (XMLElement) children.next();
						probeName = probeElement.getStringAttribute("name");
					} while (probeName == null);

					ProbeInterceptorContext context = ProbeHandler.javaCollector.getProbeContext(probeName);
					if (context != null) {
						String enabled = probeElement.getStringAttribute("enabled");
						ToggleState toggleState = ToggleState.UNCHANGED;
						if (enabled != null && enabled.length() > 0) {
							toggleState = Boolean.parseBoolean(enabled) ? ToggleState.ENABLED : ToggleState.DISABLED;
						}

						ProbeConfiguration configuration = ConfigUtil.createProbe(probeName);
						if (configuration != null) {
							configuration.configure(probeElement);
						}

						context.configure(configuration, toggleState, reconfigure);
						context.getCollector().setCallTreeEnabled(probeElement.getBooleanAttribute("annotatePayloads", false));
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			ProbeInterceptorContext[] allContexts = ProbeHandler.getJavaCollector().allContexts;
			int contextCount = allContexts.length;

			for (int i = 0; i < contextCount; ++i) {
				ProbeInterceptorContext context = allContexts[i];
				if (context.getCollector().isAnnotateSecond()) {
					context.getCollector().startRecording();
				}
			}

			if (ProbeDebug.isEnabled()) {
				ProbeHandler.controlObjectSampler.setProbes(allContexts);
				if (!ProbeHandler.controlObjectSampler.isAlive()) {
					try {
						ProbeHandler.controlObjectSampler.start();
					} catch (Throwable t) {
						;
					}
				}

				ProbeHandler.controlObjectSampler.interrupt();
			}

		}
	}

	/**
	 * Each child matching the custom probe key becomes a ScriptedProbe with a registry context.
	 * Each of its methods becomes an interception with a parameter array aimed at that context.
	 * All interceptions are registered in one call, and none when the set is empty.
	 */
	private static void createCustomProbes(Iterator children) throws IOException {
		Set interceptions = new HashSet();
		while (children.hasNext()) {
			XMLElement element = (XMLElement) children.next();
			if (element.getName().equals(ConfigUtil.customProbeKey)) {
				ScriptedProbe probe = new ScriptedProbe(element);
				ProbeInterceptorContext context = ProbeRegistry.createProbeFor(probe);
				for (Iterator it = probe.getMethodIdentifiers().iterator(); it.hasNext();) {
					MethodIdentifier method = (MethodIdentifier) it.next();
					InterceptionDefinition definition = new InterceptionDefinition(method.getClassName(), method.getMethodName(), method.getSignature(), 0).withParameterArray();
					definition.setInstrumentationTarget(context);
					interceptions.add(definition);
				}
			}
		}
		if (!interceptions.isEmpty()) {
			InterceptionCallee.registerInterceptions(interceptions);
		}
	}

	/**
	 * Passes rethrow as false, so this overload never throws; anything thrown is printed.
	 */
	public static void handleThrowable(Throwable throwable) {
		try {
			handleThrowable(throwable, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * With rethrow set, a ProbeException has its cause thrown and is not reported. Every other
	 * throwable is reported to ProbeDebug, and reporting errors are ignored.
	 */
	public static void handleThrowable(Throwable throwable, boolean rethrow) throws Throwable {
		if (rethrow) {
			if (throwable instanceof ProbeException) {
				throw throwable.getCause();
			}
		}

		try {
			ProbeDebug.report(throwable);
		} catch (Throwable t) {
			;
		}

	}

	/**
	 * Reverses the two bytes, and the & 255 masks off sign extension; 0x1234 becomes 0x3412.
	 */
	private static short swap(short value) {
		return (short)(value << 8 | value >> 8 & 255);
	}

	/**
	 * Swaps each 16-bit half and exchanges the halves, with the low part masked against sign
	 * extension; 0x11223344 becomes 0x44332211.
	 */
	private static int swap(int value) {
		return swap((short)value) << 16 | swap((short)(value >> 16)) & '\uffff';
	}

	/**
	 * Applies the same scheme to the two 32-bit halves, masking the low part to 32 bits.
	 */
	private static long swap(long value) {
		return (long)swap((int)value) << 32 | (long)swap((int)(value >> 32)) & 4294967295L;
	}

	/**
	 * Equality and hashCode depend on id alone, so call sites with the same id but different
	 * method ids or types are equal. An executionCount of -1 marks multiple execution and stays
	 * there.
	 */
	public static class CallSite implements Serializable {
		private int id;
		private long methodId;
		private int executionCount;
		private int type;

		public CallSite() {
		}

		public CallSite(int id) {
			this.id = id;
			this.executionCount = 1;
		}

		/**
		 * On little-endian hardware the stored method id is byte-reversed. A 32-bit JVM reverses
		 * only the low 32 bits as an int, which is then sign-extended to long. Big-endian keeps
		 * the value as given.
		 */
		public CallSite(int id, long methodId) {
			this(id);
			// On little-endian platforms the method id is converted through ProbeHandler
			if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
				if(ProbeHandler.IS_32_BIT) {
					this.methodId = swap((int)methodId);
				} else {
					this.methodId = swap(methodId);
				}
			} else {
				this.methodId = methodId;
			}

		}

		public CallSite(CallSite that) {
			this.id = that.id;
			this.methodId = that.methodId;
			this.executionCount = that.executionCount;
			this.type = that.type;
		}

		public long getMethodId() {
			return this.methodId;
		}

		public void setMethodId(long methodId) {
			this.methodId = methodId;
		}

		public int getType() {
			return this.type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Does nothing once multiple execution has been set.
		 */
		public void incrementExecutionCount() {
			if(this.executionCount != -1) {
				++this.executionCount;
			}

		}

		/**
		 * Returns true only when the count reaches exactly 0. In the -1 state the count never
		 * changes and the result is false.
		 */
		public boolean decrementExecutionCount() {
			if(this.executionCount != -1) {
				--this.executionCount;
			}

			return this.executionCount == 0;
		}

		public void setMultipleExecution() {
			this.executionCount = -1;
		}

		public int getId() {
			return this.id;
		}

		/**
		 * Unlike the two-argument constructor, this stores methodId without a byte swap and leaves
		 * executionCount and type as they are.
		 */
		public CallSite init(int id, long methodId) {
			this.id = id;
			this.methodId = methodId;
			return this;
		}

		/**
		 * Ids are written in base 36, so id 35 becomes "z".
		 */
		public String toString() {
			return "C1:" + Integer.toString(this.id, 36) + ":" + Long.toString(this.methodId, 36) + ":" + this.type;
		}

		public String toRemoteString() {
			return getRemoteString(this.id, Agent.getInstanceId(), this.methodId, this.type);
		}

		/**
		 * Adds the agent instance id, also in base 36, between the call-site id and the method id.
		 */
		public static String getRemoteString(int id, long instanceId, long methodId, int type) {
			return "R1:" + Integer.toString(id, 36) + ":" + Long.toString(instanceId, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
		}

		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			} else if(!(obj instanceof CallSite)) {
				return false;
			} else {
				CallSite other = (CallSite)obj;
				return this.id == other.id;
			}
		}

		public int hashCode() {
			return this.id;
		}
	}
}
