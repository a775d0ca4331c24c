/*
 * Pairs constants with JVM type descriptor strings: object types in the L...; form, primitives as
 * one letter and V for void. fromDescriptor is the reverse lookup, done as a linear scan over
 * values().
 */
package com.zendeno.agent.probe.support;

public enum TypeDescriptor {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    BOOLEAN("Z"),
    CHAR("C"),
    BYTE("B"),
    SHORT("S"),
    INT("I"),
    FLOAT("F"),
    LONG("J"),
    DOUBLE("D"),
    VOID("V"),
    UNKNOWN("");

    TypeDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public static TypeDescriptor fromDescriptor(String descriptor) {
        for (TypeDescriptor type : values()) {
            if (type.getDescriptor().equals(descriptor)) {
                return type;
            }
        }
        // Reached for any string that matches no constant, including null, since equals(null) is
        // false.
        throw new IllegalArgumentException("unknown descriptor " + descriptor);
    }

    private final String descriptor;
}
