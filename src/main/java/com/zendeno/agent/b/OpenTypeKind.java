package com.zendeno.agent.b;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The kind of an open type as OpenTypeSerializer writes it: one byte code per kind, with one
 * kind for each simple type.
 */
public enum OpenTypeKind {
	NONE(0, null),
	ARRAY(1, null),
	COMPOSITE(2, null),
	TABULAR(3, null),
	VOID(4, SimpleType.VOID),
	BOOLEAN(5, SimpleType.BOOLEAN),
	CHARACTER(6, SimpleType.CHARACTER),
	BYTE(7, SimpleType.BYTE),
	SHORT(8, SimpleType.SHORT),
	INTEGER(9, SimpleType.INTEGER),
	LONG(10, SimpleType.LONG),
	FLOAT(11, SimpleType.FLOAT),
	DOUBLE(12, SimpleType.DOUBLE),
	STRING(13, SimpleType.STRING),
	BIGDECIMAL(14, SimpleType.BIGDECIMAL),
	BIGINTEGER(15, SimpleType.BIGINTEGER),
	DATE(16, SimpleType.DATE),
	OBJECTNAME(17, SimpleType.OBJECTNAME);

	private final byte code;
	private final SimpleType simpleType;

	OpenTypeKind(int code, SimpleType simpleType) {
		this.code = (byte)code;
		this.simpleType = simpleType;
	}

	public byte code() {
		return code;
	}

	public SimpleType simpleType() {
		return simpleType;
	}

	// the kind of a simple type, NONE for any other type
	public static OpenTypeKind fromType(OpenType openType) {
		for (OpenTypeKind kind : values()) {
			if (kind.simpleType != null && kind.simpleType.equals(openType))
				return kind;
		}
		return NONE;
	}

	public static OpenTypeKind from(byte code) {
		for (OpenTypeKind kind : values()) {
			if (kind.code == code)
				return kind;
		}
		throw new IllegalArgumentException("unknown open type code " + code);
	}
}
