package com.zendeno.agent.b;

import org.junit.jupiter.api.Test;

import javax.management.*;
import javax.management.openmbean.*;
import java.io.*;
import java.lang.management.*;
import java.math.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The JMX value codec: open types and values written and read back. */
class ValueSerializerTest {

    static final CompositeType ROW;
    static final TabularType TABLE;

    static {
        try {
            ROW = new CompositeType("row", "a row", new String[] {"key", "size"}, new String[] {"the key", "the size"},
                    new OpenType[] {SimpleType.STRING, new ArrayType<int[]>(SimpleType.INTEGER, true)});
            TABLE = new TabularType("table", "a table", ROW, new String[] {"key"});
        }
        catch (OpenDataException e) {
            throw new Error(e);
        }
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    static DataInputStream roundTrip(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writer.write(out);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void openTypesRoundTrip() throws Exception {
        OpenType[] types = {SimpleType.OBJECTNAME, SimpleType.BIGDECIMAL, ROW, TABLE,
                new ArrayType<int[][]>(2, new ArrayType<int[]>(SimpleType.INTEGER, true)), ArrayType.getArrayType(ROW)};
        for (OpenType type : types) {
            assertEquals(type, OpenTypeSerializer.readOpenType(roundTrip(out -> OpenTypeSerializer.writeOpenType(out, type))));
        }
        javax.management.Descriptor descriptor = OpenTypeSerializer.readDescriptor(roundTrip(out ->
                OpenTypeSerializer.writeDescriptor(out, new javax.management.ImmutableDescriptor(new String[] {"openType"}, new Object[] {TABLE}))));
        assertEquals(TABLE, OpenTypeSerializer.getOpenType(descriptor));
        assertNull(OpenTypeSerializer.readDescriptor(roundTrip(out -> OpenTypeSerializer.writeDescriptor(out, null))));
    }

    @Test
    void valuesRoundTrip() throws Exception {
        Object[] simple = {true, (byte)3, 'c', (short)4, 5, 6L, 1.5f, 2.5d, "text", "\u4e00".repeat(30000),
                new BigDecimal("-12.345"), new BigInteger("123456789012345678901234567890"), new Date(1234567L),
                new ObjectName("a:type=b,name=c"), null};
        for (Object value : simple) {
            assertEquals(value, ValueSerializer.readValue(roundTrip(out -> ValueSerializer.writeValue(out, value, null))));
        }
        assertArrayEquals(new Object[] {1, 2}, (Object[])ValueSerializer.readValue(roundTrip(out -> ValueSerializer.writeValue(out, new int[] {1, 2}, null))));

        CompositeData row = new CompositeDataSupport(ROW, new String[] {"key", "size"}, new Object[] {"k", new int[] {7}});
        // a composite of the expected type is written without its type ...
        Object[] values = (Object[])ValueSerializer.readValue(roundTrip(out -> ValueSerializer.writeValue(out, row, ROW)));
        assertEquals("k", values[0]);
        assertArrayEquals(new Object[] {7}, (Object[])values[1]);
        // ... any other with it
        CompositeDataValue typed = (CompositeDataValue)ValueSerializer.readValue(roundTrip(out -> ValueSerializer.writeValue(out, row, null)));
        assertEquals(ROW, typed.getCompositeType());
        assertEquals("k", typed.getValues()[0]);

        TabularDataSupport table = new TabularDataSupport(TABLE);
        table.put(row);
        table.put(new CompositeDataSupport(ROW, new String[] {"key", "size"}, new Object[] {"l", new int[0]}));
        Object[] rows = (Object[])ValueSerializer.readValue(roundTrip(out -> ValueSerializer.writeValue(out, table, TABLE)));
        assertEquals(2, rows.length);
        assertInstanceOf(Object[].class, rows[0]);
    }

    @Test
    void serverInfoReadsTheAgentId() throws Exception {
        ServerInfo info = new ServerInfo(3, ManagementFactory.getPlatformMBeanServer());
        assertEquals(ManagementFactory.getPlatformMBeanServer().getAttribute(MBeanServerDelegate.DELEGATE_NAME, "MBeanServerId"), info.getAgentId());
    }
}
