package com.zendeno.api.agent.probe;

/**
 * Types of additional data for probe events and control objects
 */
public class DataType {
    public static final DataType OBJECT = new DataType("object");
    public static final DataType STRING = new DataType("string");
    public static final DataType INTERNED_STRING = new DataType("interned string");
    public static final DataType BOOLEAN = new DataType("boolean");
    public static final DataType INT = new DataType("int");
    public static final DataType LONG = new DataType("long");
    public static final DataType FLOAT = new DataType("float");
    public static final DataType DOUBLE = new DataType("double");

    private String name;

    private DataType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
