package com.zendeno.agent.util.logging;

/**
 * The debugging channels; the ordinal is the channel number handed to MessageUtil.debugOut0.
 */
public enum LogChannel {
  COMMON
}
