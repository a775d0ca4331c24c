/*
 * Holds the element and attribute names used to read the agent's XML configuration, plus helpers
 * built on them. findChildElement locates a direct child element by name, and getCompiledClassName
 * uses it to read a compiled class name unless the element is disabled. probeClassName turns a
 * numeric built-in probe id into a probe class name, and createProbe turns such a name into the
 * matching configuration object, where one exists. deleteOnExit registers a file for deletion at
 * JVM exit and ignores any failure to do so.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.builtin.JmsProbeConfig;
import com.zendeno.agent.probe.builtin.MongoProbeConfig;
import com.zendeno.agent.probe.builtin.PreparedStatementOptions;
import com.zendeno.agent.probe.builtin.ServletProbeConfig;
import com.zendeno.agent.probe.builtin.RmiConfiguration;
import com.zendeno.agent.probe.jpa.JpaConfig;
import com.zendeno.agent.probe.callsite.IntegerListConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class ConfigUtil
{
  public static final String sessionsKey = "sessions";
  public static final String sessionKey = "session";
  public static final String triggersKey = "triggers";
  public static final String fileKey = "file";
  public static final String stderrKey = "stderr";
  public static final String stdoutKey = "stdout";
  public static final String logTargetKey = "logTarget";
  public static final String logFileKey = "logFile";
  public static final String compiledClassNameKey = "compiledClassName";
  public static final String enabledKey = "enabled";
  public static final String actionsKey = "actions";
  public static final String useGroupIdKey = "useGroupId";
  public static final String groupIdKey = "groupId";
  public static final String cpuThresholdKey = "cpuThreshold";
  public static final String heapThresholdKey = "heapThreshold";
  public static final String methodInvocationKey = "methodInvocation";
  public static final String ignoreRecursiveCallsKey = "ignoreRecursiveCalls";
  public static final String methodsKey = "methods";
  public static final String methodKey = "method";
  public static final String oomKey = "oom";
  public static final String jvmStartKey = "jvmStart";
  public static final String jvmStopKey = "jvmStop";
  public static final String thresholdKey = "threshold";
  public static final String minimumTimeKey = "minimumTime";
  public static final String minimumTimeUnitKey = "minimumTimeUnit";
  public static final String useBelowTimeKey = "useBelowTime";
  public static final String minimumBelowTimeKey = "minimumBelowTime";
  public static final String minimumBelowTimeUnitKey = "minimumBelowTimeUnit";
  public static final String inhibitDuplicateTimeKey = "inhibitDuplicateTime";
  public static final String inhibitDuplicateTimeUnitKey = "inhibitDuplicateTimeUnit";
  public static final String timerKey = "timer";
  public static final String offsetTimeKey = "offsetTime";
  public static final String offsetTimeUnitKey = "offsetTimeUnit";
  public static final String intervalTimeKey = "intervalTime";
  public static final String intervalTimeUnitKey = "intervalTimeUnit";
  public static final String typeKey = "type";
  public static final String nameKey = "name";
  public static final String countKey = "count";
  public static final String limitedKey = "limited";
  public static final String unlimitedKey = "unlimited";
  /**
   * Single-letter tokens for time units; they match attribute values, not element names.
   */
  public static final String hourKey = "h";
  public static final String minuteKey = "m";
  public static final String secondKey = "s";
  public static final String classNameKey = "className";
  public static final String methodNameKey = "methodName";
  public static final String signatureKey = "signature";
  public static final String addBookmarkKey = "addBookmark";
  public static final String descriptionKey = "description";
  public static final String useCustomColorKey = "useCustomColor";
  public static final String customColorKey = "customColor";
  public static final String dashedKey = "dashed";
  /**
   * Same string as dashedKey, so either constant matches the same value.
   */
  public static final String dashedStyleKey = "dashed";
  public static final String solidKey = "solid";
  public static final String noneKey = "none";
  public static final String hprofHeapdumpKey = "hprofHeapdump";
  public static final String invokeInterceptorKey = "invokeInterceptor";
  /**
   * Same string as classNameKey; it names the interceptor class attribute within an interceptor
   * element.
   */
  public static final String interceptorClassNameKey = "className";
  public static final String overrideThreadStatusKey = "overrideThreadStatus";
  public static final String threadStatusKey = "threadStatus";
  public static final String printMessageKey = "printMessage";
  public static final String messageKey = "message";
  public static final String runScriptKey = "runScript";
  public static final String scriptKey = "script";
  public static final String printMethodInvocationKey = "printMethodInvocation";
  public static final String printStackTraceKey = "printStackTrace";
  public static final String runInterceptorScriptKey = "runInterceptorScript";
  public static final String enterScriptKey = "enterScript";
  public static final String exitScriptKey = "exitScript";
  public static final String exceptionScriptKey = "exceptionScript";
  public static final String metaDataScriptKey = "metaDataScript";
  public static final String telemetryDataScriptKey = "telemetryDataScript";
  public static final String startRecordingKey = "startRecording";
  public static final String resetDataKey = "resetData";
  public static final String stopRecordingKey = "stopRecording";
  public static final String telemetryKey = "telemetry";
  public static final String threadKey = "thread";
  public static final String allocationKey = "allocation";
  public static final String cpuKey = "cpu";
  public static final String methodStatsKey = "methodStats";
  public static final String monitorsKey = "monitors";
  public static final String saveSnapshotKey = "saveSnapshot";
  /**
   * Same string as fileKey.
   */
  public static final String fileElementKey = "file";
  public static final String numberKey = "number";
  public static final String sleepKey = "sleep";
  public static final String timeKey = "time";
  public static final String timeUnitKey = "timeUnit";
  public static final String triggerHeapdumpKey = "triggerHeapdump";
  public static final String fullGcKey = "fullGc";
  public static final String onlyRecordedObjectsKey = "onlyRecordedObjects";
  public static final String recordPrimitiveDataKey = "recordPrimitiveData";
  public static final String calculateRetainedSizesKey = "calculateRetainedSizes";
  public static final String triggerThreadDumpKey = "triggerThreadDump";
  public static final String waitForFinishKey = "waitForFinish";
  public static final String descriptionTypeKey = "descriptionType";
  public static final String manualDescriptionKey = "manualDescription";
  public static final String startCallTracerKey = "startCallTracer";
  public static final String capKey = "cap";
  public static final String recordFilteredKey = "recordFiltered";
  public static final String stopCallTracerKey = "stopCallTracer";
  public static final String startMonitorRecordingKey = "startMonitorRecording";
  public static final String blockingThresholdKey = "blockingThreshold";
  public static final String waitingThresholdKey = "waitingThreshold";
  public static final String stopMonitorRecordingKey = "stopMonitorRecording";
  public static final String startProbeRecordingKey = "startProbeRecording";
  public static final String eventsKey = "events";
  public static final String annotatePayloadsKey = "annotatePayloads";
  public static final String stopProbeRecordingKey = "stopProbeRecording";
  public static final String probesKey = "probes";
  public static final String probeKey = "probe";
  public static final String customProbesKey = "customProbes";
  public static final String customProbeKey = "customProbe";
  public static final String methodGroupKey = "methodGroup";
  public static final String actionKey = "action";
  public static final String payloadCapKey = "payloadCap";
  public static final String perThreadEventCapKey = "perThreadEventCap";
  public static final String javaKey = "java";
  public static final String startProbeTrackingKey = "startProbeTracking";
  public static final String stopProbeTrackingKey = "stopProbeTracking";
  /**
   * Same string as descriptionKey.
   */
  public static final String descriptionValueKey = "description";
  public static final String valueKey = "value";
  public static final String objectTypeKey = "objectType";
  public static final String valueTypeKey = "valueType";

  public static XMLElement findChildElement(XMLElement element, String name)
    throws IOException
  {
    return findChildElement(element, name, true);
  }

  /**
   * Scans only direct children, in document order, and returns the first whose name matches
   * exactly, so later duplicates are never reached. When nothing matches, required decides the
   * outcome: true throws an IOException naming both the element and the parent, false returns
   * null. The two-argument overload always passes true, so its callers get either a child or an
   * exception.
   */
  public static XMLElement findChildElement(XMLElement element, String name, boolean required)
    throws IOException
  {
    Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      XMLElement child = (XMLElement)children.get(i);
      if (child.getName().equals(name))
        return child;
    }
    if (required)
      throw new IOException("Could not find element " + name + " in " + element.getName());
    return null;
  }

  /**
   * Built-in probes use negative ids, and this switch lists the ids that have a class name. For
   * example, -13 gives "builtin.PojoProbe". Ids with no case, such as -6 or -34, and any id of
   * zero or above, reach the RuntimeException below.
   */
  public static String probeClassName(int probeId)
  {
    switch (probeId)
    {
    case -1:
      return "builtin.JdbcProbe";
    case -2:
      return "builtin.JmsProbe";
    case -3:
      return "builtin.JndiProbe";
    case -4:
      return "builtin.ServletProbe";
    case -5:
      return "builtin.ClassLoaderProbe";
    case -9: return "builtin.TrackingInterceptor";
    case -10: return "builtin.FileProbe";
    case -11: return "builtin.SocketProbe";
    case -12: return "builtin.ProcessProbe";
    case -13: return "builtin.PojoProbe";
    case -14: return "builtin.PersistenceProbe";
    case -32: return "builtin.RmiProbe";
    case -33: return "builtin.WsProbe";
    case -35: return "builtin.MongoDbProbe";
    case -36: return "builtin.CassandraProbe";
    case -37: return "builtin.HbaseProbe";
    }
    throw new RuntimeException("probe id " + probeId + " is unknown.");
  }

  /**
   * Only seven probe names have a configuration class. Any other name, including valid results of
   * probeClassName such as "builtin.JndiProbe" or "builtin.FileProbe", returns null, so callers
   * must check for null. A null name throws NullPointerException at the first equals call.
   * Combined with probeClassName, id -1 leads to a PreparedStatementOptions instance.
   */
  public static ProbeConfiguration createProbe(String probeClassName)
  {
    ProbeConfiguration probe = null;
    if (probeClassName.equals("builtin.ServletProbe"))
      probe = new ServletProbeConfig();
    else if (probeClassName.equals("builtin.JdbcProbe"))
      probe = new PreparedStatementOptions();
    else if (probeClassName.equals("builtin.PersistenceProbe"))
      probe = new JpaConfig();
    else if (probeClassName.equals("builtin.MongoDbProbe"))
      probe = new MongoProbeConfig();
    else if (probeClassName.equals("builtin.JmsProbe"))
      probe = new JmsProbeConfig();
    else if (probeClassName.equals("builtin.RmiProbe"))
      probe = new RmiConfiguration();
    else if (probeClassName.equals("builtin.TrackingInterceptor"))
      probe = new IntegerListConfig();
    return probe;
  }

  /**
   * Returns "" in three cases: the named child is missing (the IOException is caught and printed),
   * the child's enabled attribute is false (a missing attribute counts as true), or no
   * compiledClassName attribute is set. Callers therefore see a disabled entry and an absent one
   * the same way.
   */
  public static String getCompiledClassName(XMLElement element, String name)
  {
    try
    {
      XMLElement child = findChildElement(element, name);
      if (!child.getBooleanAttribute(enabledKey, true))
        return "";
      return child.getStringAttribute(compiledClassNameKey, "");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Any Throwable from registration, such as a SecurityException, is swallowed, so the file simply
   * stays on disk at exit.
   */
  public static void deleteOnExit(File file)
  {
    try
    {
      file.deleteOnExit();
    }
    catch (Throwable t)
    {
    }
  }
}
