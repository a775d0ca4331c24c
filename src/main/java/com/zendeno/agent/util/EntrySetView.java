package com.zendeno.agent.util;

import java.util.AbstractSet;
import java.util.Iterator;

class EntrySetView extends AbstractSet
{
  final ByteKeyMap owner;

  EntrySetView(ByteKeyMap owner)
  {
    this.owner = owner;
  }

  public Iterator iterator()
  {
    return this.owner.entryIterator();
  }

  public int size()
  {
    return this.owner.size();
  }
}
