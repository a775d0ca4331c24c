/*
 * Static entry points that instrumented bytecode calls to report method and constructor entry and
 * exit, filtered methods, exception handlers, network I/O, line hints, sleeps and default
 * serialVersionUID computation. Every call-tree hook except the network I/O ones checks
 * callTreeRecording first. Each rebuilds a 32-bit method id from two shorts and forwards it to a
 * native method, together with the calling thread's id from ZendeNoThreadManager. Allocation
 * recording is switched separately: a static boolean found by reflection is written, and
 * AllocationCallee.allocRecording is updated.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.SuidCalculator;

import java.lang.reflect.Field;
import java.security.AccessController;

public final class InstrumentationCallee
{
    /**
     * Plain static flag read by the hooks without locking; setCallTreeRecording returns the
     * previous value so a caller can restore it.
     */
    private static boolean callTreeRecording = false;

    static native long enterMethod(int methodId, short line, boolean isCtor,
                                   long threadId, boolean canPostpone);
    static native long exitMethod(int methodId, long threadId);
    static native void enterFilteredMethod(int methodId, short line, long threadId);
    static native void exitFilteredMethod(int methodId, long threadId);
    static native void exceptionHandlerMethod(int methodId, long zendenoThreadId);
    static native void netIOMethod(int methodId, long zendenoThreadId);
    static native void lineNumberHint(short line, long zendenoThreadId);

    /**
     * Null until setAllocRecording's privileged FieldAccessAction has run; it is written with
     * setBoolean(null, ...), so it must denote a static boolean field.
     */
    static Field zendenoCallAgentField;
    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    /**
     * Set after any failure to resolve or write the field, so later toggles skip reflection and
     * only update AllocationCallee.
     */
    private static boolean callAgentFieldNotFound = false;

    private InstrumentationCallee()
    {
    }

    public static boolean isCallTreeRecording()
    {
        return callTreeRecording;
    }

    public static boolean setCallTreeRecording(boolean callTreeRecording)
    {
        boolean oldCallTreeRecording = InstrumentationCallee.callTreeRecording;
        InstrumentationCallee.callTreeRecording = callTreeRecording;
        return oldCallTreeRecording;
    }

    static void setAllocRecording(boolean recording)
    {
        if (!callAgentFieldNotFound)
        {
            try
            {
                // If the action leaves the field null, setBoolean throws NullPointerException,
                // which the catch below turns into callAgentFieldNotFound.
                if (zendenoCallAgentField == null)
                    AccessController.doPrivileged(new FieldAccessAction());
                zendenoCallAgentField.setBoolean(null, recording);
            }
            catch (Exception e)
            {
                callAgentFieldNotFound = true;
            }
        }
        // Updated even when the reflective write failed, so AllocationCallee's flag follows the
        // request either way.
        AllocationCallee.allocRecording = recording;
    }

    static boolean isAllocRecording()
    {
        return AllocationCallee.allocRecording;
    }

    public static void __ejt_linenumber_hint(short line)
    {
        if (callTreeRecording)
            lineNumberHint(line, getThreadId());
    }
    
    // the method id arrives split into a low and a high short and is recombined here
    public static void __ejt_enterConstructor(short methodIdLow, short methodIdHigh, short line)
    {
        // Masking the low half stops sign extension: low (short)0x8001 and high 2 give 2<<16 |
        // 0x8001 = 163841, whereas an unmasked low short would widen to 0xFFFF8001 and wipe out
        // the high bits.
        if (callTreeRecording)
            enterMethod(methodIdHigh << 16 | methodIdLow & 0xffff, line, true, getThreadId(), true);
    }

    public static void __ejt_filter_enterMethod(short methodIdLow, short methodIdHigh, short line)
    {
        if (callTreeRecording)
            enterFilteredMethod(methodIdHigh << 16 | methodIdLow & 0xffff, line, getThreadId());
    }

    public static void __ejt_filter_exitMethod(short methodIdLow, short methodIdHigh)
    {
        if (callTreeRecording)
            exitFilteredMethod(methodIdHigh << 16 | methodIdLow & 0xffff, getThreadId());
    }

    public static void __ejt_enterMethod(short methodIdLow, short methodIdHigh, short line)
    {
        if (callTreeRecording)
            enterMethod(methodIdHigh << 16 | methodIdLow & 0xffff, line, false, getThreadId(), true);
    }

    public static void __ejt_exitMethod(short methodIdLow, short methodIdHigh)
    {
        if (callTreeRecording)
            exitMethod(methodIdHigh << 16 | methodIdLow & 0xffff, getThreadId());
    }

    public static void __ejt_exceptionHandlerMethod(short methodIdLow, short methodIdHigh)
    {
        if (callTreeRecording)
            exceptionHandlerMethod(methodIdHigh << 16 | methodIdLow & 0xffff, getThreadId());
    }

    public static void __ejt_netIOMethod(short methodIdLow, short methodIdHigh)
    {
        // Unlike the other call-tree hooks, this one forwards without checking callTreeRecording.
        netIOMethod(methodIdHigh << 16 | methodIdLow & 0xffff, getThreadId());
    }

    public static void __ejt_enterSleep()
    {
        // Only marks the start of the sleep; the end is reported separately through
        // __ejt_exitSleep, so instrumented code must pair the two calls.
        LockManager.handleSleep(Thread.currentThread(), true);
    }

    public static void __ejt_exitSleep()
    {
        LockManager.handleSleep(Thread.currentThread(), false);
    }

    public static long __ejt_computeDefaultSUID(Class cl)
    {
        return SuidCalculator.computeSerialVersionUID(cl);
    }

    private static long getThreadId()
    {
        // Falls back to the shared manager with thread id 0 when native code knows no manager for
        // this thread.
        return ZendeNoThreadManager.getZendeNoThreadManager().threadId;
    }

    public static void netIOMethod(int methodId)
    {
        // Variant for callers that already hold a combined int id; it is also not gated by
        // callTreeRecording.
        netIOMethod(methodId, getThreadId());
    }
}
