/*
 * Routes every debug message through one method, debugOut(LogChannel, int, String), which hands it
 * to ProbeDebug.log. The typed overloads turn objects, numbers and throwables into strings first.
 * The single-argument forms use LogChannel.COMMON with flags 0. Throwables and stack traces become
 * several messages, one per line of text.
 */
package com.zendeno.agent.util.logging;

import com.zendeno.agent.probe.collect.ProbeDebug;

public class MessageUtil {

  public static native void debugOut0(int channel, int flags, String message);

  /**
   * Sends a message on the debugging channel.
   *
   * @param channel the target channel
   * @param flags the flags passed on with the message
   * @param message the message to send
   */
  public static void debugOut(LogChannel channel, int flags, String message) {
    ProbeDebug.log(channel, flags, message);
  }

  /**
   * A null object is logged as the text "null" rather than dereferenced.
   */
  public static void debugOut(LogChannel channel, int flags, Object o) {
    if(o == null) {
      debugOut(channel, flags, "null");
    }
    else {
      debugOut(channel, flags, o.toString());
    }
  }

  /**
   * Emits t.toString() and then one message per stack frame, through the Object overload; t must
   * not be null, and only t's own frames are walked, not those of its cause.
   */
  public static void debugOut(LogChannel channel, int flags, Throwable t) {
    debugOut(channel, flags, t.toString());
    StackTraceElement[] elements = t.getStackTrace();
    for(StackTraceElement element : elements) {
      debugOut(channel, flags, element);
    }
  }

  public static void debugOut(LogChannel channel, int flags, int i) {
    debugOut(channel, flags, String.valueOf(i));
  }

  public static void debugOut(LogChannel channel, int flags, long l) {
    debugOut(channel, flags, String.valueOf(l));
  }

  /**
   * Logs the message, then the calling thread's current stack, one frame per message; the trace
   * includes the frames of these logging helpers themselves.
   */
  public static void debugOutWithTrace(LogChannel channel, int flags, String message) {
    debugOut(channel, flags, message);
    debugStackTrace(channel, flags);
  }

  private static void debugStackTrace(LogChannel channel, int flags) {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    for(StackTraceElement e : trace) {
      debugOut(channel, flags, e);
    }
  }

  static void debugStackTrace() {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    for(StackTraceElement e : trace) {
      debugOut(e);
    }
  }

  public static void debugOut(String message) {
    debugOut(LogChannel.COMMON, 0, message);
  }

  public static void debugOut(Object o) {
    debugOut(LogChannel.COMMON, 0, o);
  }

  public static void debugOut(Throwable t) {
    debugOut(LogChannel.COMMON, 0, t);
  }

  public static void debugOut(int i) {
    debugOut(LogChannel.COMMON, 0, i);
  }

  public static void debugOut(long l) {
    debugOut(LogChannel.COMMON, 0, l);
  }

  public static void debugOutWithTrace(String message) {
    debugOutWithTrace(LogChannel.COMMON, 0, message);
  }
}
