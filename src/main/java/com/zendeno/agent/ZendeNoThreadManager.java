/*
 * Holds per-thread profiling state: a stack of active request ids, a snapshot of it taken for
 * sampling, a reusable buffer for payload timing, and one circular event list per collector. A
 * thread's manager is found through a ThreadLocal cache, then a native lookup, with a shared
 * manager whose thread id is 0 as the fallback. Interception methods push the native call-site id
 * as a request on entry and pop it on exit. Request and event state is guarded by synchronizing on
 * the manager itself.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.CircularEventList;
import com.zendeno.agent.probe.structures.TimedCallSite;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZendeNoThreadManager implements ProbeThreadManager
{
    /**
     * Fallback with thread id 0, shared by threads that native code does not know; it is never
     * stored in the ThreadLocal, so the native lookup is retried on each later call.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0L);
    
    private static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    /**
     * Only the first MAX_REQUEST_DEPTH ids are stored; deeper requests are only counted.
     */
    public static final int MAX_REQUEST_DEPTH = 10;

    /**
     * Passed to every native call this manager makes, and used by InstrumentationCallee as the
     * calling thread's id.
     */
    public long threadId;

    private ZendeNoThreadManager(long threadId)
    {
        this.threadId = threadId;
    }

    /**
     * Seven-slot buffer allocated on first use and reused by fillTiming and fillTimingAndId.
     */
    private long payloadData[];
    private long currentRequests[];

    // synchronized on 'this'
    private int currentRequestCount = 0;

    /**
     * Copy of currentRequests taken by initRequestState; sampledRequestCount holds the depth at
     * that moment.
     */
    protected long sampledRequestState[];
    protected int sampledRequestCount = 0;

    // synchronized on 'this'
    private Map eventCollections;
    private static ThreadLocal threadManagerLocal = new ThreadLocal();

    public static ZendeNoThreadManager create(long threadId)
    {
        return new ZendeNoThreadManager(threadId);
    }

    public static ZendeNoThreadManager getZendeNoThreadManager()
    {
        ZendeNoThreadManager zendeNoThreadManager = (ZendeNoThreadManager) threadManagerLocal.get();
        if (zendeNoThreadManager == null)
        {
            zendeNoThreadManager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (zendeNoThreadManager != null)
                threadManagerLocal.set(zendeNoThreadManager);
            else
                zendeNoThreadManager = INITIAL_THREAD_MANAGER;
        }
        return zendeNoThreadManager;
    }

    public void enterRequest(long id)
    {
        synchronized (this)
        {
            if (currentRequests == null)
                currentRequests = new long[MAX_REQUEST_DEPTH];
            // Example: after 12 nested enters the count is 12 but only the first 10 ids are kept;
            // a zero id throws before the count changes, but is not checked once the array is
            // full.
            if (currentRequestCount < currentRequests.length)
            {
                if (id != 0)
                    currentRequests[currentRequestCount] = id;
                else
                    throw new IllegalArgumentException("id is 0");
            }
            currentRequestCount++;
        }
    }

    public void exitRequest()
    {
        synchronized (this)
        {
            currentRequestCount--;
            // Clamped so an exit without a matching enter cannot drive the depth below zero.
            if (currentRequestCount < 0)
                currentRequestCount = 0;
        }
    }

    public void initRequestState()
    {
        synchronized (this)
        {
            // The count is recorded even when it is 0; each copy moves all MAX_REQUEST_DEPTH
            // slots, including stale ones beyond the count.
            sampledRequestCount = currentRequestCount;
            if (currentRequestCount > 0 && currentRequests != null)
            {
                if (sampledRequestState == null)
                    sampledRequestState = new long[MAX_REQUEST_DEPTH];
                System.arraycopy(currentRequests, 0, sampledRequestState, 0, currentRequests.length);
            }
        }
    }

    public int getRequestCount()
    {
        synchronized (this)
        {
            // The snapshot counts only if the depth is unchanged and every stored id still
            // matches; sampled [5, 7] with count 2 against a current [5, 9] returns 0.
            if (!(sampledRequestCount != currentRequestCount || currentRequests == null
                || sampledRequestState == null))
            {
                for (int i = 0; i < Math.min(currentRequestCount, currentRequests.length); i++)
                {
                    if (currentRequests[i] != sampledRequestState[i])
                    {
                        return 0;
                    }
                }
                return sampledRequestCount;
            }
        }
        return 0;
    }

    public long[] getRequests()
    {
        // Returns the snapshot array itself, without locking; entries past the sampled count are
        // stale.
        return sampledRequestState;
    }

    public ProbeHandler.CallSite enterCallSite(String className, String methodName)
    {
        // className and methodName are not used; the call site comes from native code by thread
        // id.
        return ProbeHandler.getCallSite0(threadId, true);
    }

    public void exitCallSite()
    {
    }

    public void fillTiming(BasePayloadInfo info)
    {
        if (payloadData == null)
            payloadData = new long[7];
        // Reads the request depth and array without the lock that enterRequest takes; the two fill
        // methods differ only in the boolean they pass.
        ProbeHandler.fillPayloadInfo0(payloadData, info.getType(), false, threadId, currentRequestCount, currentRequests);
        info.copyData(payloadData);
    }

    public void fillTimingAndId(BasePayloadInfo info)
    {
        if (payloadData == null)
            payloadData = new long[7];
        ProbeHandler.fillPayloadInfo0(payloadData, info.getType(), true, threadId, currentRequestCount, currentRequests);
        info.copyData(payloadData);
    }

    public long enterInterceptionMethod(String target)
    {
        long callSiteId = ProbeHandler.enterInterceptionMethod0(ProbeHandler.getInterceptionMethodId(target),
                                                                threadId);
        // The native call-site id becomes the current request, so a 0 id with fewer than 10 active
        // requests throws IllegalArgumentException here.
        enterRequest(callSiteId);
        return callSiteId;
    }

    public long enterInterceptionMethod(TimedCallSite callSite)
    {
        return enterInterceptionMethod(callSite.toShortRemoteString());
    }

    public boolean exitInterceptionMethod(long callSiteId, Object returnValue)
    {
        // Long.MAX_VALUE skips both the native exit and the request pop; the result only reports
        // whether a return value exists.
        if (callSiteId != Long.MAX_VALUE)
        {
            ProbeHandler.exitInterceptionMethod0(callSiteId, threadId);
            exitRequest();
        }
        return returnValue != null;
    }

    public void addEvent(PayloadCollector payloadCollector, BaseProbeEvent event, int maxEvents)
    {
        synchronized (this)
        {
            if (eventCollections == null)
                eventCollections = new HashMap();
            CircularEventList circularList = (CircularEventList) eventCollections.get(payloadCollector);
            if (circularList == null)
            {
                // maxEvents sizes a list only when a collector's first event arrives; later values
                // are ignored for that collector.
                circularList = new CircularEventList(maxEvents);
                eventCollections.put(payloadCollector, circularList);
            }
            circularList.add(event);
        }
    }

    public void mergeDead()
    {
        synchronized (this)
        {
            if (eventCollections != null && !eventCollections.isEmpty())
            {
                // Each non-empty list is handed to its collector, and afterwards every list is
                // dropped, empty ones included.
                for (Iterator iterator = eventCollections.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    CircularEventList circularList = (CircularEventList) entry.getValue();
                    if (circularList.isEmpty())
                        continue;
                    PayloadCollector payloadCollector = (PayloadCollector) entry.getKey();
                    payloadCollector.addEvents(circularList);
                }
                eventCollections.clear();
            }
        }
    }

    public CircularEventList getAndResetEvents(PayloadCollector payloadCollector)
    {
        synchronized (this)
        {
            if (eventCollections != null)
            {
                // Removing the list hands it to the caller; the next addEvent for this collector
                // starts a new one.
                return (CircularEventList) eventCollections.remove(payloadCollector);
            }
        }
        return null;
    }

    public void writeEventObjects(com.zendeno.agent.probe.collect.PayloadCollector payloadCollector, byte buffer[], com.zendeno.agent.probe.collect.ProbeRecorder probeRecorder,
                                  DataOutputStream out, Set newDescriptors) throws IOException
    {
        synchronized (this)
        {
            // Writes while holding the lock, so addEvent on this manager waits until it finishes;
            // the list stays in place afterwards.
            if (eventCollections != null)
            {
                CircularEventList circularList = (CircularEventList) eventCollections.get(payloadCollector);
                if (circularList != null)
                    payloadCollector.writeEvents(circularList, buffer, probeRecorder,
                                                 out, newDescriptors);
            }
        }
    }

    public void resetEvents()
    {
        synchronized (this)
        {
            // Drops every collector's list without passing the events anywhere, unlike mergeDead.
            if (eventCollections != null)
                eventCollections.clear();
        }
    }
}
