package com.zendeno.agent.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** @exclude */
class Evaluation$PrimitiveParameters {
    int type;
    Object fromValue;
    Object toValue;
    int filterType;

    Evaluation$PrimitiveParameters(int type, String fromValue, String toValue, int filterType) {
        this.type = type;
        this.filterType = filterType;
        this.fromValue = parse(fromValue);
        this.toValue = parse(toValue);
    }

    private Object parse(String value) {
        try {
            if (filterType == Evaluation.PRIMITIVE_VALUE) {
                return parseSingleValue(value);
            } else {
                if (type == Evaluation.ZENDENO_CHAR) {
                    Character[] characters = new Character[value.length()];
                    for (int i = 0; i < characters.length; i++) characters[i] = value.charAt(i);
                    return characters;
                }
                List list = new ArrayList();
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreTokens()) list.add(parseSingleValue(st.nextToken()));
                return list.toArray(getArray(list.size()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private Object[] getArray(int size) {
        switch (type) {
            case Evaluation.ZENDENO_BOOLEAN:
                return new Boolean[size];
            case Evaluation.ZENDENO_CHAR:
                return new Character[size];
            case Evaluation.ZENDENO_FLOAT:
                return new Float[size];
            case Evaluation.ZENDENO_DOUBLE:
                return new Double[size];
            case Evaluation.ZENDENO_BYTE:
                return new Byte[size];
            case Evaluation.ZENDENO_SHORT:
                return new Short[size];
            case Evaluation.ZENDENO_INT:
                return new Integer[size];
            case Evaluation.ZENDENO_LONG:
                return new Long[size];
            default:
                return null;
        }
    }

    private Object parseSingleValue(String value) {
        switch (type) {
            case Evaluation.ZENDENO_BOOLEAN:
                return Boolean.valueOf(value);
            case Evaluation.ZENDENO_CHAR:
                return value.charAt(0);
            case Evaluation.ZENDENO_FLOAT:
                return Float.valueOf(value);
            case Evaluation.ZENDENO_DOUBLE:
                return Double.valueOf(value);
            case Evaluation.ZENDENO_BYTE:
                return Byte.valueOf(value);
            case Evaluation.ZENDENO_SHORT:
                return Short.valueOf(value);
            case Evaluation.ZENDENO_INT:
                return Integer.valueOf(value);
            case Evaluation.ZENDENO_LONG:
                return Long.valueOf(value);
            default:
                return null;
        }
    }
}
