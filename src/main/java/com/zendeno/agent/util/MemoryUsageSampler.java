/*
 * Samples JVM resource metrics through the platform management beans. initialize builds the list
 * of metric descriptors: two for each memory pool, one for each garbage collector that reports
 * collection time, and one for CPU when the platform bean exposes process CPU time. getMetrics
 * calls initialize on first use, and it or initialize must run before sampleMetrics. sampleMetrics
 * returns values in that same order, and its GC and CPU values are deltas against the previous
 * sample, kept in gcTimes, lastCpuTime and lastSampleTime.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.ResourceSample;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryUsageSampler
{
  private List memoryPoolBeans;
  private List gcBeans;
  private OperatingSystemMXBean osBean;
  private long[] gcTimes;
  private long lastCpuTime;
  private long lastSampleTime;
  private int cpuLoadPercent = -1;

  private MemoryPoolMXBean permGenPool = null;
  private boolean permGenChecked = false;

  /**
   * Scans the pools once and keeps the one whose name contains "Perm Gen" but none of "shared",
   * "ro" or "RO", preferring the largest max. Returns -1 when no such pool exists, otherwise max
   * minus used.
   */
  public long getPermGenFree()
  {
    if (!this.permGenChecked)
    {
      for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
      {
        String name = pool.getName();
        if ((name.contains("Perm Gen")) && (!name.contains("shared")) && (!name.contains("ro")) && (!name.contains("RO")) && ((this.permGenPool == null) || (this.permGenPool.getUsage().getMax() < pool.getUsage().getMax())))
          this.permGenPool = pool;
      }
      this.permGenChecked = true;
    }
    if (this.permGenPool == null)
      return -1L;
    return this.permGenPool.getUsage().getMax() - this.permGenPool.getUsage().getUsed();
  }

  public void resetSampleTime() {
    // Makes the next sample count as a first sample, so its GC and CPU deltas read zero.
    this.lastSampleTime = 0L;
  }

  public long[] sampleMetrics(boolean inKilobytes)
  {
    // The array is sized from metrics, so the write order below must match the order in which
    // initialize added descriptors.
    long[] values = new long[this.metrics.size()];
    int i = 0;
    for (Object poolObject : this.memoryPoolBeans)
    {
      MemoryUsage usage = ((MemoryPoolMXBean)poolObject).getUsage();
      // A pool with no usage data reports 0.
      long used = usage == null ? 0L : usage.getUsed();
      // Integer division: 1536 bytes becomes 1 KB.
      values[(i++)] = (inKilobytes ? used / 1024L : used);
      long committed = usage == null ? 0L : usage.getCommitted();
      values[(i++)] = (inKilobytes ? committed / 1024L : committed);
    }
    long now = System.currentTimeMillis();
    long elapsed = now - this.lastSampleTime;
    // share of the elapsed time spent in each collector, in hundredths of a percent
    for (int gcIndex = 0; gcIndex < this.gcBeans.size(); gcIndex++)
    {
      long collectionTime = ((GarbageCollectorMXBean)this.gcBeans.get(gcIndex)).getCollectionTime();
      // The first sample has no previous value to compare with. Later, a collector whose time grew
      // by 50 ms over 1000 ms elapsed gives 50 * 10000 / 1000 = 500, that is 5.00%.
      if (this.lastSampleTime == 0L)
        values[(i++)] = 0L;
      else
        values[(i++)] = ((collectionTime - this.gcTimes[gcIndex]) * 10000L / elapsed);
      // Stored for the next delta.
      this.gcTimes[gcIndex] = collectionTime;
    }
    if (this.osBean != null)
      values[(i++)] = sampleProcessCpu(elapsed);
    // Updated only after the CPU sample, because sampleProcessCpu reads the old value to detect
    // the first sample.
    this.lastSampleTime = now;
    return values;
  }

  private boolean supportsProcessCpuTime()
  {
    // The cast is valid only because initialize checks isInstance before calling this.
    return ((com.sun.management.OperatingSystemMXBean)this.osBean).getProcessCpuTime() > -1L;
  }

  // process CPU load per processor over the elapsed time, in hundredths of a percent
  private long sampleProcessCpu(long elapsed)
  {
    if (this.osBean != null)
    {
      com.sun.management.OperatingSystemMXBean sunOsBean = (com.sun.management.OperatingSystemMXBean)this.osBean;
      long cpuTime = sunOsBean.getProcessCpuTime();
      if (cpuTime > -1L)
      {
        long load = 0L;
        if (this.lastSampleTime > 0L)
          load = (cpuTime - this.lastCpuTime) * 10000L / 1000000L / elapsed / sunOsBean.getAvailableProcessors();
        this.lastCpuTime = cpuTime;
        this.cpuLoadPercent = ((int)(load / 100L));
        return load;
      }
    }
    // -1 when there is no usable OS bean or process CPU time is unsupported.
    return -1L;
  }

  private List metrics;
  public List getMetrics()
  {
    if (this.metrics == null)
      initialize();
    return this.metrics;
  }

  public MemoryUsageSampler initialize()
  {
    this.metrics = new ArrayList();
    this.memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
    for (Iterator poolIterator = this.memoryPoolBeans.iterator(); poolIterator.hasNext(); )
    {
      MemoryPoolMXBean pool = (MemoryPoolMXBean)poolIterator.next();
      MemoryUsage usage = pool.getUsage();
      long max = usage == null ? 0L : usage.getMax();
      // Two descriptors per pool, matching the used and committed values that sampleMetrics writes
      // for each pool.
      if (pool.getType() == MemoryType.HEAP)
      {
        this.metrics.add(new ResourceSample(pool.getName(), 1, max));
        this.metrics.add(new ResourceSample(pool.getName(), 2, max));
      }
      else
      {
        this.metrics.add(new ResourceSample(pool.getName(), 4, max));
        this.metrics.add(new ResourceSample(pool.getName(), 5, max));
      }
    }
    this.gcBeans = new ArrayList(ManagementFactory.getGarbageCollectorMXBeans());
    for (Iterator gcIterator = this.gcBeans.iterator(); gcIterator.hasNext(); )
    {
      GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean)gcIterator.next();
      // Collectors that report -1 are dropped, so gcBeans, gcTimes and the GC descriptors stay
      // aligned.
      if (gcBean.getCollectionTime() == -1L)
        gcIterator.remove();
      else
        this.metrics.add(new ResourceSample(gcBean.getName(), 8, -1L));
    }


    try
    {
      // Loaded by name, so on a JVM without this class the ClassNotFoundException leaves osBean
      // null and no CPU metric is added.
      Class sunOsClass = Class.forName("com.sun.management.OperatingSystemMXBean");
      this.osBean = ManagementFactory.getOperatingSystemMXBean();
      if ((sunOsClass.isInstance(this.osBean)) && (supportsProcessCpuTime()))
      {
        this.metrics.add(new ResourceSample("CPU usage", 7, -1L));
      }
      else
      {
        this.osBean = null;
      }
    }
    catch (ClassNotFoundException e) {
    }
    // Sized after unsupported collectors were removed.
    this.gcTimes = new long[this.gcBeans.size()];
    return this;
  }

  /**
   * -1 until a CPU sample succeeds; afterwards a whole percentage from the latest sample.
   */
  public int getCpuLoad() {
    return this.cpuLoadPercent;
  }
}
