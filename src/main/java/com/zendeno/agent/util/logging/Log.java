package com.zendeno.agent.util.logging;

/**
 * Where the agent's messages to the user go: stderr, with the agent's prefix.
 */
public class Log {

  public void println(String message) {
    System.err.println("ZendeNo> " + message);
  }
}
