package com.zendeno.agent.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes trigger data in the form ProfileDataInput reads.
 */
public class StreamWriter extends DataOutputStream {

  public StreamWriter(OutputStream out) {
    super(out);
  }
}
