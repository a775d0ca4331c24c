/*
 * Presents a primitive array as a read-only List and boxes each element on get. The constructor
 * finds the one array field that matches the runtime type and records a type code and the length.
 * get then switches on that code to read the right array.
 */
package com.zendeno.agent.util;

import java.util.AbstractList;

public class ArrayListView extends AbstractList
{
    private int size;
    // 4 = boolean, 5 = char, 6 = float, 7 = double, 8 = byte, 9 = short, 10 = int, 11 = long
    private int typeCode;
    /**
     * Only the field that matches typeCode is non-null; the rest stay null.
     */
    private boolean[] booleans;
	private char[] chars;
	private float[] floats;
	private double[] doubles;
	private byte[] bytes;
	private short[] shorts;
	private int[] ints;
	private long[] longs;
    
    public ArrayListView(Object array)
    {
		// For anything other than these eight primitive array types, typeCode and size stay 0, so
		// the list is empty and get returns null.
		if (array instanceof boolean[])
		{
		    this.booleans = (boolean[])array;
			this.typeCode = Evaluation.ZENDENO_BOOLEAN;
			this.size = booleans.length;
		}
		else if (array instanceof char[])
		{
		    this.chars = (char[])array;
			this.typeCode = Evaluation.ZENDENO_CHAR;
			this.size = chars.length;
		}
		else if (array instanceof float[])
		{
		    this.floats = (float[])array;
			this.typeCode = Evaluation.ZENDENO_FLOAT;
			this.size = floats.length;
		}
		else if (array instanceof double[])
		{
		    this.doubles = (double[])array;
			this.typeCode = Evaluation.ZENDENO_DOUBLE;
			this.size = doubles.length;
		}
		else if (array instanceof byte[])
		{
		    this.bytes = (byte[])array;
			this.typeCode = Evaluation.ZENDENO_BYTE;
			this.size = bytes.length;
		}
		else if (array instanceof short[])
		{
		    this.shorts = (short[])array;
			this.typeCode = Evaluation.ZENDENO_SHORT;
			this.size = shorts.length;
		}
		else if (array instanceof int[])
		{
		    this.ints = (int[])array;
			this.typeCode = Evaluation.ZENDENO_INT;
			this.size = ints.length;
		}
		else if (array instanceof long[])
		{
		    this.longs = (long[])array;
			this.typeCode = Evaluation.ZENDENO_LONG;
			this.size = longs.length;
		}
    }
    
    public int getTypeCode()
    {
        return typeCode;
    }

    public Object get(int index)
    {
    	// Example: for new int[]{3, 4}, typeCode is 10 and size is 2, and get(1) returns Integer
    	// 4. An index out of range throws ArrayIndexOutOfBoundsException from the array access.
    	switch (typeCode)
    	{
	    	case Evaluation.ZENDENO_BOOLEAN:
	    		return booleans[index] ? Boolean.TRUE : Boolean.FALSE;
	    	case Evaluation.ZENDENO_CHAR:
	    		return Character.valueOf(chars[index]);
	    	case Evaluation.ZENDENO_FLOAT:
	    		return Float.valueOf(floats[index]);
	    	case Evaluation.ZENDENO_DOUBLE:
	    		return Double.valueOf(doubles[index]);
	    	case Evaluation.ZENDENO_BYTE:
	    		return Byte.valueOf(bytes[index]);
	    	case Evaluation.ZENDENO_SHORT:
	    		return Short.valueOf(shorts[index]);
	    	case Evaluation.ZENDENO_INT:
	    		return Integer.valueOf(ints[index]);
	    	case Evaluation.ZENDENO_LONG:
	    		return Long.valueOf(longs[index]);
    	}
        return null;
    }

    public int size() { return size; } 
}
