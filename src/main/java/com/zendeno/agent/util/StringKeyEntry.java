/*
 * A map entry that presents a ByteKeyMap entry with its ByteBuffer key decoded into a String once,
 * at construction; value reads and writes go to the underlying entry, and equality and hashing
 * delegate to it.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;

class StringKeyEntry
implements Map.Entry
{
  private final String key;
  private final Map.Entry delegate;
  final ByteKeyMap owner;

  public StringKeyEntry(ByteKeyMap owner, Map.Entry delegate)
    throws UnsupportedEncodingException
  {
    this.owner = owner;
    // ByteKeyMap builds its keys with ByteBuffer.wrap, so array offset and position are 0 and
    // limit is the byte count, which makes this decode the whole key.
    this.key = new String(((ByteBuffer)delegate.getKey()).array(), 
      ((ByteBuffer)delegate.getKey()).arrayOffset() + ((ByteBuffer)delegate.getKey()).position(), ((ByteBuffer)delegate.getKey()).limit(), "UTF-8");
    this.delegate = delegate;
  }

  public String getKeyString()
  {
    return this.key;
  }

  public Object getValue()
  {
    return this.delegate.getValue();
  }

  public Object setValue(Object value)
  {
    return this.delegate.setValue(value);
  }

  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if ((other == null) || (getClass() != other.getClass()))
      return false;
    StringKeyEntry that = (StringKeyEntry)other;
    if (!this.delegate.equals(that.delegate))
      return false;

    return true;
  }

  public int hashCode()
  {
    return this.delegate.hashCode();
  }

  public Object getKey()
  {
    return getKeyString();
  }
}
