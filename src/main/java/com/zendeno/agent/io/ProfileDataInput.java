package com.zendeno.agent.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads snapshot and trigger data; ids are written with a size byte before them.
 */
public class ProfileDataInput extends DataInputStream {

  public ProfileDataInput(InputStream in) {
    super(in);
  }

  /**
   * Reads an id of the given size in bytes (4 or 8); other sizes carry no value.
   */
  public long readPacked(byte size) throws IOException {
    if(size == 4) {
      return readInt();
    } else if(size == 8) {
      return readLong();
    }
    return 0;
  }
}
