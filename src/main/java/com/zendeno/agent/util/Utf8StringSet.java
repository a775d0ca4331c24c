/*
 * Holds a set of strings as their UTF-8 bytes wrapped in ByteBuffers, so membership can be tested
 * on raw encoded bytes without first building a String. Strings enter through add or addString,
 * are encoded once, and the longest encoded length is kept in maxLength. Iteration goes through
 * StringSetIterator, which decodes each stored buffer back into a String.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Utf8StringSet extends AbstractSet
{
    /**
     * Elements are ByteBuffers. ByteBuffer equality and hashing look only at the bytes between
     * position and limit, which is what lets a caller's buffer match a stored one.
     */
    private Set strings;
    private int maxLength;
    
    public Utf8StringSet(Set stringsToAdd)
    {
        this.strings = new HashSet();
        this.maxLength = 0;
        
        // addAll calls add for each element, so strings must already be assigned at this point.
        // Any element that is not a String makes the cast in add throw ClassCastException.
        addAll(stringsToAdd);
    }
    
    public int getMaxLength()
    {
        return maxLength;
    }
    
    public static Method getContainsMethod()
    {
        try
        {
            // Returns the (ByteBuffer, int) overload of contains so it can be invoked
            // reflectively, or null if the lookup fails.
            return Utf8StringSet.class.getMethod("contains", new Class[] { ByteBuffer.class, Integer.TYPE });
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public boolean contains(ByteBuffer byteBuffer, int byteBufferLimit)
    {
        // Changes the limit on the caller's own buffer, so only the bytes from its position up to
        // byteBufferLimit are compared. The buffer keeps that limit after the call.
        byteBuffer.limit(byteBufferLimit);
        return strings.contains(byteBuffer);
    }
    
    public Iterator iterator()
    {
        return new StringSetIterator(this, strings.iterator());
    }
    
    public boolean contains(Object str)
    {
        // Arguments that are not Strings always give false.
        if (str instanceof String)
        {
            try
            {
                return strings.contains(ByteBuffer.wrap(((String)str).getBytes("UTF-8")));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public int size()
    {
        return strings.size();
    }

    public boolean addString(String str)
    {
        try
        {
            byte[] strBytes = str.getBytes("UTF-8");
            // Counted in encoded bytes, not chars: "é" adds 2.
            maxLength = Math.max(maxLength, strBytes.length);            
            return strings.add(ByteBuffer.wrap(strBytes));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    public boolean add(Object obj)
    {
        return addString((String)obj);
    }
}
