/*
 * Encodes JMX open types, and descriptors that carry one under the "openType" field, into a
 * compact binary form and decodes them back. Each type starts with a kind byte from OpenTypeKind.
 * A simple type is that byte alone, while arrays, composites and tabulars follow it with their
 * parts and recurse through writeOpenType and readOpenType for nested types. Writer and reader
 * must walk the same order, since only position tells the fields apart. Names and descriptions are
 * written with StringCodec.writeString and read back with readUTF.
 */
package com.zendeno.agent.b;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.Descriptor;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class OpenTypeSerializer {
	private static final String OPEN_TYPE_FIELD_NAME = "openType";

	private static final String[] OPEN_TYPE_FIELD_NAMES =
			new String[] {OPEN_TYPE_FIELD_NAME};

	/**
	 * Only the open type survives the trip and every other descriptor field is dropped. A
	 * descriptor without one becomes a single NONE byte, which readDescriptor turns back into
	 * null.
	 */
	public static void writeDescriptor(DataOutput out, Descriptor descriptor) throws IOException {
		OpenType openType = getOpenType(descriptor);
		if (openType != null)
			writeOpenType(out, openType);
		else
			out.writeByte(OpenTypeKind.NONE.code());
	}

	/**
	 * Returns null for a null descriptor, a missing field, or a field holding anything other than
	 * an OpenType.
	 */
	public static OpenType getOpenType(Descriptor descriptor) throws IOException {
		if (descriptor != null) {
			Object value = descriptor.getFieldValue(OPEN_TYPE_FIELD_NAME);
			if (value instanceof OpenType)
				return (OpenType)value;
		}
		return null;
	}

	public static Descriptor readDescriptor(DataInput in) throws IOException {
		OpenType openType = readOpenType(in);
		return openType != null ? new DescriptorSupport(OPEN_TYPE_FIELD_NAMES, new Object[] {openType}) : null;
	}

	public static void writeOpenType(DataOutput out, OpenType openType) throws IOException {
		if (openType instanceof SimpleType)
			out.writeByte(OpenTypeKind.fromType(openType).code());
		else if (openType instanceof ArrayType) {
			out.writeByte(OpenTypeKind.ARRAY.code());

			ArrayType arrayType = (ArrayType)openType;
			// Dimension and primitive flag come before the element type so the reader knows how to
			// rebuild the array once the element is decoded.
			out.writeInt(arrayType.getDimension());
			out.writeBoolean(arrayType.isPrimitiveArray());
			writeOpenType(out, arrayType.getElementOpenType());
		}
		else if (openType instanceof CompositeType) {
			out.writeByte(OpenTypeKind.COMPOSITE.code());
			writeTypeInfo(out, openType);

			CompositeType compositeType = (CompositeType)openType;
			// Each item is written as name, description, then its type, and the count tells the
			// reader how many of these triples follow.
			Set names = compositeType.keySet();
			out.writeInt(names.size());
			for (Object o : names) {
				String name = (String)o;
				StringCodec.writeString(out, name);
				StringCodec.writeString(out, compositeType.getDescription(name));
				writeOpenType(out, compositeType.getType(name));
			}
		}
		else if (openType instanceof TabularType) {
			out.writeByte(OpenTypeKind.TABULAR.code());
			writeTypeInfo(out, openType);

			TabularType tabularType = (TabularType)openType;
			writeOpenType(out, tabularType.getRowType());

			List indexNames = tabularType.getIndexNames();
			out.writeInt(indexNames.size());
			for (Object o : indexNames) {
				String name = (String) o;
				StringCodec.writeString(out, name);
			}
		}
		else // for unknown types -> write NONE
			out.writeByte(OpenTypeKind.NONE.code());
	}

	private static void writeTypeInfo(DataOutput out, OpenType openType)
			throws IOException
	{
		StringCodec.writeString(out, openType.getTypeName());
		StringCodec.writeString(out, openType.getDescription());
	}

	public static OpenType readOpenType(DataInput in) throws IOException {
		try {
			OpenTypeKind kind = OpenTypeKind.from(in.readByte());

			if (kind == OpenTypeKind.NONE)
				return null;
			else if (kind == OpenTypeKind.ARRAY) {
				int dim = in.readInt();
				boolean primitive = in.readBoolean();
				OpenType elementOpenType = readOpenType(in);

				// A primitive ArrayType can only be built one-dimensional from its SimpleType, so
				// deeper arrays wrap it. For int[][] the stream holds dim 2, which gives int[]
				// first and then ArrayType(1, int[]) for int[][].
				if (primitive) {
					ArrayType openType = new ArrayType<String>((SimpleType)elementOpenType, true);
					return dim > 1 ? new ArrayType(dim - 1, openType) : openType;
				}
				else
					return new ArrayType(dim, elementOpenType);
			}
			else if (kind.simpleType() != null)
				return kind.simpleType();
			else {
				// Only composite and tabular kinds reach here, and both carry a type name and
				// description ahead of their own parts.
				String typeName = in.readUTF();
				String description = in.readUTF();

				switch (kind) {
					case COMPOSITE: {
						int count = readCount(in);
						List<String> names = new ArrayList<String>();
						List<String> descriptions = new ArrayList<String>();
						List<OpenType> openTypes = new ArrayList<OpenType>();
						for (int i = 0; i < count; i++) {
							names.add(in.readUTF());
							descriptions.add(in.readUTF());
							openTypes.add(readOpenType(in));
						}
						return new CompositeType(typeName, description, names.toArray(new String[0]),
								descriptions.toArray(new String[0]), openTypes.toArray(new OpenType[0]));
					}
					case TABULAR: {
						CompositeType rowType = (CompositeType) readOpenType(in);
						int n = readCount(in);
						List<String> indexNames = new ArrayList<String>();
						for (int i = 0; i < n; i++)
							indexNames.add(in.readUTF());
						return new TabularType(typeName, description, rowType, indexNames.toArray(new String[0]));
					}
				}
			}
			// Reached when a kind is not NONE, not ARRAY, not a simple kind, and neither COMPOSITE
			// nor TABULAR.
			throw new RuntimeException("unknown open type " + kind + ", " + kind.code());
		}
		catch (OpenDataException e) {
			// OpenDataException from the type constructors is wrapped so callers handle a single
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * A negative count from a corrupt stream becomes an IOException instead of a loop that
	 * silently reads nothing.
	 */
	private static int readCount(DataInput in) throws IOException {
		int count = in.readInt();
		if (count < 0)
			throw new IOException("invalid count " + count);
		return count;
	}

}
