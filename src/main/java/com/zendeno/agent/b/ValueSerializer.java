/*
 * Encodes attribute values into a tagged binary stream and decodes them back. Every value starts
 * with one TYPE_ byte followed by its payload, and arrays, composites and tabulars recurse through
 * writeValue and readValue. The open type passed to writeValue only steers how nested items are
 * described; it is written only when a composite's own type differs from the expected one. Reading
 * is untyped: arrays, plain composites and tabulars all come back as Object[], and only
 * TYPE_COMPOSITE_WITH_TYPE yields a CompositeDataValue. Values of any class not handled are
 * written as TYPE_NULL and so read back as null.
 */
package com.zendeno.agent.b;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

public class ValueSerializer {
	/**
	 * Tags are written with writeByte and read back as a signed byte, so they must stay within 0
	 * to 127 to match the switch in readValue.
	 */
	private static final int TYPE_NULL = 0;
	private static final int TYPE_ARRAY = 1;
	private static final int TYPE_BOOLEAN = 2;
	private static final int TYPE_BYTE = 3;
	private static final int TYPE_CHAR = 4;
	private static final int TYPE_SHORT = 5;
	private static final int TYPE_INT = 6;
	private static final int TYPE_LONG = 7;
	private static final int TYPE_FLOAT = 8;
	private static final int TYPE_DOUBLE = 9;
	private static final int TYPE_STRING = 10;
	private static final int TYPE_LARGE_STRING = 11;
	private static final int TYPE_BIG_DECIMAL = 12;
	private static final int TYPE_BIG_INTEGER = 13;
	private static final int TYPE_DATE = 14;
	private static final int TYPE_OBJECT_NAME = 15;
	private static final int TYPE_COMPOSITE = 16;
	private static final int TYPE_TABULAR = 17;
	private static final int TYPE_COMPOSITE_WITH_TYPE = 18;

	/**
	 * Caps each read buffer and each initial list capacity, so a corrupt or huge length prefix
	 * does not allocate its full size before the data arrives.
	 */
	private static final int CHUNK_SIZE = 8192;

	public static void writeValue(DataOutput out, Object value, OpenType openType) throws IOException {
		if (value == null)
			out.writeByte(TYPE_NULL);
		else if (value.getClass().isArray()) {
			// Without an ArrayType hint the elements are written with no type, which still decodes
			// because every value carries its own tag.
			OpenType elementOpenType = null;
			if (openType instanceof ArrayType)
				elementOpenType = ((ArrayType)openType).getElementOpenType();

			out.writeByte(TYPE_ARRAY);
			int length = Array.getLength(value);
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				Object v = Array.get(value, i);
				writeValue(out, v, elementOpenType);
			}
		}
		else if (value instanceof Boolean) {
			out.writeByte(TYPE_BOOLEAN);
			out.writeBoolean((Boolean)value);
		}
		else if (value instanceof Byte) {
			out.writeByte(TYPE_BYTE);
			out.writeByte((Byte)value);
		}
		else if (value instanceof Character) {
			out.writeByte(TYPE_CHAR);
			out.writeChar((Character)value);
		}
		else if (value instanceof Short) {
			out.writeByte(TYPE_SHORT);
			out.writeShort((Short)value);
		}
		else if (value instanceof Integer) {
			out.writeByte(TYPE_INT);
			out.writeInt((Integer)value);
		}
		else if (value instanceof Long) {
			out.writeByte(TYPE_LONG);
			out.writeLong((Long)value);
		}
		else if (value instanceof Float) {
			out.writeByte(TYPE_FLOAT);
			out.writeFloat((Float)value);
		}
		else if (value instanceof Double) {
			out.writeByte(TYPE_DOUBLE);
			out.writeDouble((Double)value);
		}
		else if (value instanceof String) {
			String s = (String)value;
			// writeUTF encodes at most 65535 bytes and a char takes up to 3, so fewer than 20000
			// chars stays below 60000 bytes. Longer strings switch to a length-prefixed UTF-8
			// form.
			if (s.length() < 20000) {
				out.writeByte(TYPE_STRING);
				out.writeUTF(s);
			}
			else {
				out.writeByte(TYPE_LARGE_STRING);
				writeLargeString(out, s);
			}
		}
		else if (value instanceof BigInteger) {
			out.writeByte(TYPE_BIG_INTEGER);
			writeBigInteger(out, (BigInteger)value);
		}
		else if (value instanceof BigDecimal) {
			out.writeByte(TYPE_BIG_DECIMAL);
			BigDecimal bd = (BigDecimal)value;
			// Unscaled value comes first and then the scale, so 12.34 is written as 1234 and 2.
			writeBigInteger(out, bd.unscaledValue());
			out.writeInt(bd.scale());
		}
		else if (value instanceof Date) {
			out.writeByte(TYPE_DATE);
			out.writeLong(((Date)value).getTime());
		}
		else if (value instanceof ObjectName) {
			out.writeByte(TYPE_OBJECT_NAME);
			StringCodec.writeString(out, ((ObjectName)value).getCanonicalName());
		}
		else if (value instanceof CompositeData) {
			CompositeType compositeType = null;
			if (openType instanceof CompositeType)
				compositeType = (CompositeType)openType;
			writeCompositeData(out, (CompositeData)value, compositeType);
		}
		else if (value instanceof TabularData) {
			CompositeType rowType = null;
			if (openType instanceof TabularType)
				rowType = ((TabularType)openType).getRowType();

			// Each row goes through writeCompositeData and so carries its own composite tag, which
			// readValue uses to decode it inside readValues.
			out.writeByte(TYPE_TABULAR);
			Collection values = ((TabularData)value).values();
			out.writeInt(values.size());
			for (Object v : values)
				writeCompositeData(out, (CompositeData)v, rowType);
		}
		else
			// for unknown types -> write NULL
			out.writeByte(TYPE_NULL);
	}

	private static void writeCompositeData(DataOutput out, CompositeData value,
										   CompositeType compositeType)
			throws IOException
	{
		Collection values = value.values();

		CompositeType actualCompositeType = value.getCompositeType();
		Set names = compositeType != null ? compositeType.keySet() : null;

		// When the value's own type differs from the expected one, or no type was expected, the
		// actual type is written before the items so the reader can rebuild it. In that case the
		// expected item names are no longer used.
		if (actualCompositeType != null && !actualCompositeType.equals(compositeType)) {
			out.writeByte(TYPE_COMPOSITE_WITH_TYPE);
			OpenTypeSerializer.writeOpenType(out, actualCompositeType);
			names = null;
		}
		else
			out.writeByte(TYPE_COMPOSITE);

		// Item types are matched to values only by position in the iteration, so a size mismatch
		// drops the names and writes the items untyped.
		if (names != null && values.size() != names.size())
			names = null;

		out.writeInt(values.size());

		Iterator namesIterator = names != null ? names.iterator() : null;

		// CompositeData.values iterates in ascending item-name order, and each value takes the
		// type of the name at the same position.
		for (Object v : values) {
			OpenType openType = null;

			if (namesIterator != null) {
				String name = (String)namesIterator.next();
				openType = compositeType.getType(name);
			}

			writeValue(out, v, openType);
		}
	}

	private static void writeBigInteger(DataOutput out, BigInteger value) throws IOException {
		byte[] bytes = value.toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static BigInteger readBigInteger(DataInput in) throws IOException {
		byte[] bytes = readBytes(in, in.readInt());
		return new BigInteger(bytes);
	}

	/**
	 * Copies in chunks of at most CHUNK_SIZE: a length of 20000 reads 8192, 8192 and 3616 bytes,
	 * so memory grows only with bytes actually read. readFully fails with EOFException when the
	 * stream ends early.
	 */
	private static byte[] readBytes(DataInput in, int length) throws IOException {
		if (length < 0)
			throw new IOException("invalid length " + length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, CHUNK_SIZE));
		byte[] buffer = new byte[Math.min(length, CHUNK_SIZE)];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buffer.length);
			in.readFully(buffer, 0, n);
			bytes.write(buffer, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	public static Object readValue(DataInput in) throws IOException {
		// An unknown tag falls through the switch and yields null instead of an error.
		int type = in.readByte();
		switch (type) {
			case TYPE_NULL:
				return null;
			case TYPE_ARRAY:
				return readValues(in);
			case TYPE_BOOLEAN:
				return in.readBoolean();
			case TYPE_BYTE:
				return in.readByte();
			case TYPE_CHAR:
				return in.readChar();
			case TYPE_SHORT:
				return in.readShort();
			case TYPE_INT:
				return in.readInt();
			case TYPE_LONG:
				return in.readLong();
			case TYPE_FLOAT:
				return in.readFloat();
			case TYPE_DOUBLE:
				return in.readDouble();
			case TYPE_STRING:
				return in.readUTF();
			case TYPE_LARGE_STRING:
				return readLargeString(in);
			case TYPE_BIG_DECIMAL:
				BigInteger unscaledValue = readBigInteger(in);
				int scale = in.readInt();
				return new BigDecimal(unscaledValue, scale);
			case TYPE_BIG_INTEGER:
				return readBigInteger(in);
			case TYPE_DATE:
				return new Date(in.readLong());
			case TYPE_OBJECT_NAME:
				try {
					return new ObjectName(in.readUTF());
				}
				catch (MalformedObjectNameException e) {
					// A malformed name is reported and read back as null. The rest of the stream
					// stays readable because readUTF has already consumed the string.
					ErrorReporter.getInstance().report(e);
					return null;
				}
			case TYPE_COMPOSITE:
				return readValues(in);
			case TYPE_COMPOSITE_WITH_TYPE:
				CompositeType compositeType = (CompositeType)OpenTypeSerializer.readOpenType(in);
				Object[] values = readValues(in);

				return new CompositeDataValue(compositeType, values);
			case TYPE_TABULAR:
				return readValues(in);
		}
		return null;
	}

	private static Object[] readValues(DataInput in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			throw new IOException("invalid length " + length);
		// Capacity is capped as in readBytes, so a bogus length only fails once the stream runs
		// out.
		List<Object> a = new ArrayList<Object>(Math.min(length, CHUNK_SIZE));

		for (int i = 0; i < length; i++)
			a.add(readValue(in));

		return a.toArray();
	}

	/**
	 * A null string is written as length -1, which readLargeString maps back to null; readBytes
	 * rejects any other negative length.
	 */
	public static void writeLargeString(DataOutput out, String s) throws IOException {
		if (s == null)
			out.writeInt(-1);
		else {
			byte[] b = s.getBytes(Charset.forName("UTF-8"));
			out.writeInt(b.length);
			out.write(b);
		}
	}

	public static String readLargeString(DataInput in) throws IOException {
		int length = in.readInt();
		if (length == -1)
			return null;
		else {
			byte[] b = readBytes(in, length);
			return new String(b, Charset.forName("UTF-8"));
		}
	}
}
