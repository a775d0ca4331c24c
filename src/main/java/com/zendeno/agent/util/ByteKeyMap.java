/*
 * A map with String keys that stores each key as a ByteBuffer wrapping the key's UTF-8 bytes, so a
 * lookup can be made straight from a byte buffer. put and putString encode the key and track the
 * longest encoded length, and get encodes a String key the same way. Iteration goes through
 * EntrySetView and EntryIterator, which hand out StringKeyEntry objects with the key decoded back
 * to a String.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ByteKeyMap extends AbstractMap
{
  Map encodedMap;
  /**
   * Measured in encoded bytes, not characters: putting "é" raises it to 2.
   */
  private int maxKeyLength;

  public ByteKeyMap(Map map)
  {
    this.encodedMap = new HashMap();
    this.maxKeyLength = 0;
    putAll(map);
  }

  public int getMaxKeyLength()
  {
    return this.maxKeyLength;
  }

  public static Method lookupMethod()
  {
    try
    {
      return ByteKeyMap.class.getMethod("getWithLimit", new Class[] { ByteBuffer.class, Integer.TYPE });
    }
    catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * ByteBuffer equality and hashing cover only the bytes between position and limit, so the limit
   * picks which key prefix is matched; the caller's buffer keeps the new limit afterwards.
   */
  public Object getWithLimit(ByteBuffer buffer, int limit)
  {
    buffer.limit(limit);
    return this.encodedMap.get(buffer);
  }

  public Object get(Object key)
  {
    // Non-String keys return null instead of failing on a cast.
    if (!(key instanceof String))
      return null;
    try
    {
      return this.encodedMap.get(ByteBuffer.wrap(((String)key).getBytes("UTF-8")));
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public int size()
  {
    return this.encodedMap.size();
  }

  public Object putString(String key, Object value)
  {
    try
    {
      byte[] bytes = key.getBytes("UTF-8");
      this.maxKeyLength = Math.max(this.maxKeyLength, bytes.length);
      return this.encodedMap.put(ByteBuffer.wrap(bytes), value);
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public Set entrySet()
  {
    return new EntrySetView(this);
  }

  Iterator entryIterator()
  {
    return new EntryIterator(this, this.encodedMap.entrySet().iterator());
  }

  /**
   * The key is cast to String, so any other key type throws ClassCastException.
   */
  public Object put(Object key, Object value)
  {
    return putString((String)key, value);
  }
}
