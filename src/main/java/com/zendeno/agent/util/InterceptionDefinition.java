/*
 * Describes one method to intercept, with class, name and signature held by the superclass,
 * together with a flag bit field, the parameter indices handed to the interceptor on enter and on
 * exit, an interceptor id, a listener, a target set, a label and a tag. The index and label
 * setters return this, so calls can be chained. Equality and hashing cover only the superclass
 * state, the flags and the enter indices; exit indices, interceptor id, label, tag, listener and
 * target set do not affect them.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.collect.InterceptionListener;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Arrays;
import java.util.Set;

public class InterceptionDefinition extends InterceptionMethod
{
  /**
   * Shared default meaning no parameters; it is different from the null set by
   * withoutEnterParameters, and Arrays.equals treats the two as unequal.
   */
  private static final int[] EMPTY_INTS = new int[0];
  // enter parameter index -1: all parameters are handed over as one Object[]
  private static final int[] PARAMETER_ARRAY = { -1 };

  public static final int CUSTOM_PROBE = 2;
  public static final int PROFIL_TRACKING = 4;
  public static final int PROBE_SERVLET = 16;
  public static final int APPEND_STACK_TRACES = 32;
  public static final int FINAL_ENTER = 64;

  public static final int FLAG_TIMING = 256;

  public static final int FLAG_512 = 512;

  public static final int ASYNC_ENTER_EVENTS = 1024;
  public static final int ASYNC_EXIT_EVENTS = 2048;
  public static final int ASYNC_METADATA = 4096;
  /**
   * 5120 is 1024 + 4096, the ASYNC_ENTER_EVENTS and ASYNC_METADATA bits together.
   */
  public static final int ASYNC_JPA_TRACKING = 5120;
  /**
   * 6144 is 2048 + 4096, the ASYNC_EXIT_EVENTS and ASYNC_METADATA bits together.
   */
  public static final int ASYNC_METADATA_TRACKING = 6144;

  public static final int FLAG_8192 = 8192;
  public static final int FLAG_16384 = 16384;

  public static final int EMULATE_REFLECTION = 65536;
  private int flags;
  private int[] enterParameterIndices = EMPTY_INTS;
  private int[] exitParameterIndices = EMPTY_INTS;
  /**
   * Integer.MAX_VALUE until setInterceptorId is called.
   */
  private int interceptorId = Integer.MAX_VALUE;
  private InterceptionListener instrumentationTarget;
  private Set targetSet;
  private String label;
  private String tag;

  public InterceptionDefinition(String className, String methodName, String methodSignature, int flags)
  {
    super(className, methodName, methodSignature);
    this.flags = flags;
  }

  /**
   * Leaves the class name null.
   */
  public InterceptionDefinition(String methodName, String methodSignature, int flags)
  {
    this(null, methodName, methodSignature, flags);
  }

  /**
   * Copies only class, method, signature, flags and label; indices go back to empty, the
   * interceptor id to Integer.MAX_VALUE, and tag, listener and target set stay null.
   */
  public InterceptionDefinition(InterceptionDefinition other)
  {
    this(other.getClassName(), other.getMethodName(), other.getMethodSignature(), other.getFlags());
    setLabel(other.getLabel());
  }

  public String getTag()
  {
    return this.tag;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public int[] getExitParameterIndices()
  {
    return this.exitParameterIndices;
  }

  /**
   * Null here, unlike the empty default, makes equals and hashCode differ from an otherwise
   * identical definition.
   */
  public InterceptionDefinition withoutEnterParameters()
  {
    this.enterParameterIndices = null;
    return this;
  }

  public InterceptionDefinition withParameterArray()
  {
    this.enterParameterIndices = PARAMETER_ARRAY;
    return this;
  }

  /**
   * Stores the given array reference itself; when a caller passes an existing array, later changes
   * to it show through here.
   */
  public InterceptionDefinition setExitParameterIndices(int... indices)
  {
    this.exitParameterIndices = indices;
    return this;
  }

  public String getLabel()
  {
    return this.label;
  }

  public InterceptionDefinition setLabel(String label)
  {
    this.label = label;
    return this;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public boolean lacksFlag8192()
  {
    return (getFlags() & FLAG_8192) == 0;
  }

  public boolean lacksFlag1024()
  {
    return (getFlags() & ASYNC_ENTER_EVENTS) == 0;
  }

  public boolean lacksFlag2048()
  {
    return (getFlags() & ASYNC_EXIT_EVENTS) == 0;
  }

  public boolean lacksFlag4096()
  {
    return (getFlags() & ASYNC_METADATA) == 0;
  }

  public boolean hasFlag16384()
  {
    return (getFlags() & FLAG_16384) > 0;
  }

  public boolean hasFlag65536()
  {
    return (getFlags() & EMULATE_REFLECTION) > 0;
  }

  public int[] getEnterParameterIndices()
  {
    return this.enterParameterIndices;
  }

  /**
   * Stores the array reference as given, like setExitParameterIndices; because enter indices take
   * part in hashCode, changing them while the object is in a hash-based collection changes its
   * hash.
   */
  public InterceptionDefinition setEnterParameterIndices(int... indices)
  {
    this.enterParameterIndices = indices;
    return this;
  }

  public int getInterceptorId()
  {
    return this.interceptorId;
  }

  public void setInterceptorId(int interceptorId)
  {
    this.interceptorId = interceptorId;
  }

  public InterceptionListener getInstrumentationTarget()
  {
    return this.instrumentationTarget;
  }

  public void setInstrumentationTarget(InterceptionListener instrumentationTarget)
  {
    this.instrumentationTarget = instrumentationTarget;
  }

  public Set getTargetSet()
  {
    return this.targetSet;
  }

  public void setTargetSet(Set targetSet)
  {
    this.targetSet = targetSet;
  }

  public boolean hasFlag32()
  {
    return (getFlags() & APPEND_STACK_TRACES) > 0;
  }

  public boolean hasFlag256()
  {
    return (getFlags() & FLAG_TIMING) > 0;
  }

  public boolean hasAnyOfFlags624()
  {
    // 0x270 is 624 = 512 + 64 + 32 + 16, so this is true when any of FLAG_512, FINAL_ENTER,
    // APPEND_STACK_TRACES or PROBE_SERVLET is set.
    return (getFlags() & 0x270) > 0;
  }

  public boolean hasNameAndSignature()
  {
    return (getMethodName() != null) && (getMethodName().length() > 0) && (getMethodSignature() != null) && (getMethodSignature().length() > 0);
  }

  public boolean isWildcardTarget()
  {
    // True only for a PROBE_SERVLET definition that has no method name, that is, a null or empty
    // name.
    return ((getFlags() & PROBE_SERVLET) > 0) && ((getMethodName() == null) || (getMethodName().length() == 0));
  }

  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    // Comparing getClass means an instance of a subclass never equals an instance of this class.
    if ((other == null) || (getClass() != other.getClass()))
      return false;
    if (!super.equals(other))
      return false;
    InterceptionDefinition that = (InterceptionDefinition)other;
    if (this.flags != that.flags)
      return false;
    if (!Arrays.equals(this.enterParameterIndices, that.enterParameterIndices))
      return false;
    return true;
  }

  public int hashCode()
  {
    int i = super.hashCode();
    i = 31 * i + this.flags;
    i = 31 * i + Arrays.hashCode(this.enterParameterIndices);
    return i;
  }

  public String toString()
  {
    return "InterceptionDefinition{flags=" + this.flags + ", enterParameterIndices=" + Arrays.toString(this.enterParameterIndices) + ", interceptorId=" + this.interceptorId + ", instrumentationTarget=" + this.instrumentationTarget + "} " + super.toString();
  }

  public void setMethodSignature(String methodSignature)
  {
    // Writes the inherited field directly.
    this.methodSignature = methodSignature;
  }
}
