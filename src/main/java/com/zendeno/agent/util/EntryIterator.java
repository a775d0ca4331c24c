/*
 * Walks a ByteKeyMap's stored entries and wraps each one as a StringKeyEntry, so callers see
 * decoded String keys; remove goes to the underlying iterator and so removes the entry from the
 * map.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

class EntryIterator
implements Iterator
{
  final Iterator delegate;
  final ByteKeyMap owner;

  EntryIterator(ByteKeyMap owner, Iterator delegate)
  {
    this.owner = owner;
    this.delegate = delegate;
  }

  public boolean hasNext()
  {
    return this.delegate.hasNext();
  }

  /**
   * Returns null only when UTF-8 decoding is unsupported.
   */
  public Map.Entry nextEntry()
  {
    Map.Entry entry = (Map.Entry)this.delegate.next();
    try
    {
      return new StringKeyEntry(this.owner, entry);
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void remove()
  {
    this.delegate.remove();
  }

  public Object next()
  {
    return nextEntry();
  }
}
