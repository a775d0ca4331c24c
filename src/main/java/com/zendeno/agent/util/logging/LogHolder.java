package com.zendeno.agent.util.logging;

public class LogHolder {

  public static final Log LOG = new Log();
}
