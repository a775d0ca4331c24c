/*
 * Walks a Utf8StringSet's backing set and decodes each stored UTF-8 ByteBuffer back into a String
 * on next. remove deletes the current buffer from that backing set.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;

class StringSetIterator implements Iterator
{
    final Iterator delegate;
    final Utf8StringSet owner;
    
    StringSetIterator(Utf8StringSet owner, Iterator it)
    {
        this.owner = owner;
        this.delegate = it;
    }
    
    public boolean hasNext()
    {
        return delegate.hasNext();
    }

    public String nextString()
    {
        ByteBuffer nextStrBytes = (ByteBuffer)delegate.next();
        try
        {
            // Decodes straight from the buffer's backing array, so the buffer must wrap an array.
            // Returns null if decoding fails.
            return new String(nextStrBytes.array(),
                    nextStrBytes.arrayOffset() + nextStrBytes.position(),
                    nextStrBytes.limit(), "UTF-8"); // nextStrBytes.position() == 0
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public void remove()
    {
        delegate.remove();
    }

    public Object next()
    {
        return nextString();
    }
}
