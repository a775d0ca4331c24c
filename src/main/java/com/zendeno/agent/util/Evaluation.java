/*
 * Matches objects against filters. Text filters compare a string with a value by prefix, suffix,
 * substring, equality or regular expression. Primitive filters either test a value read from the
 * target by native getters against a range, or compare the elements of an array target with a
 * parsed value list. Callers build a parameter object once through getStringParameters or
 * getPrimitiveParameters, which parse the filter text, and then pass it with each target to
 * evalToString or evalPrimitive; both turn any exception into false. Script checks go through the
 * ScriptEvaluator singleton, and their failures wait in static state until getLastException takes
 * them.
 */
package com.zendeno.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/** @exclude */
public class Evaluation {
    /**
     * Filter type codes shared by compareString, comparePrimitiveArray and the parameter classes;
     * PRIMITIVE_VALUE switches evalPrimitive from array comparison to a single-value test.
     */
    public static final int PRIMITIVE_VALUE = 1;
    public static final int CONTAINS = 2;
    public static final int STARTS_WITH = 3;
    public static final int ENDS_WITH = 4;
    public static final int EQUALS = 5;
    public static final int REGEXP = 6;
    public static final int EXPRESSION = 7;
    public static final int NULL_REFERENCE = 8;
    public static final int NON_NULL_REFERENCE = 9;

    /**
     * Element type codes form a separate set from the filter codes, even where the numbers
     * coincide. evalPrimitive fails any array filter whose code differs from
     * ArrayListView.getTypeCode() for the target.
     */
    public static final int ZENDENO_BOOLEAN = 4;
    public static final int ZENDENO_CHAR = 5;
    public static final int ZENDENO_FLOAT = 6;
    public static final int ZENDENO_DOUBLE = 7;
    public static final int ZENDENO_BYTE = 8;
    public static final int ZENDENO_SHORT = 9;
    public static final int ZENDENO_INT = 10;
    public static final int ZENDENO_LONG = 11;

    /**
     * Callers clear notFound[0] before calling a getter and treat it being true afterwards as "no
     * value", ignoring the returned number.
     */
    private static native boolean getBooleanField(Object o, Class cls, boolean[] notFound);
    private static native char getCharField(Object o, Class cls, boolean[] notFound);
    private static native float getFloatField(Object o, Class cls, boolean[] notFound);
    private static native double getDoubleField(Object o, Class cls, boolean[] notFound);
    private static native byte getByteField(Object o, Class cls, boolean[] notFound);
    private static native short getShortField(Object o, Class cls, boolean[] notFound);
    private static native int getIntField(Object o, Class cls, boolean[] notFound);
    private static native long getLongField(Object o, Class cls, boolean[] notFound);

    /**
     * One-element array that lets the native getters hand back a second result; it is reused by
     * every read and reset before each one.
     */
    private static boolean[] notFound = new boolean[1];
    /**
     * Holds the most recent script failure; the next failure overwrites it, and getLastException
     * clears it when read.
     */
    private static Throwable lastThrowable;

    /**
     * A null string never matches, and any filter type other than the five handled here also
     * returns false.
     */
    public static boolean compareString(String string, String value, int filterType, boolean ignoreCase) {
        if (string == null) return false;
        // Regular expressions are left alone because lowercasing a pattern changes its meaning
        // (for example \D becomes \d); for them, case folding is done by the compile flags
        // instead.
        if (ignoreCase && filterType != REGEXP) {
            value = value.toLowerCase();
            string = string.toLowerCase();
        }
        if (filterType == STARTS_WITH) {
            return string.startsWith(value);
        } else if (filterType == ENDS_WITH) {
            return string.endsWith(value);
        } else if (filterType == CONTAINS) {
            return string.contains(value);
        } else if (filterType == EQUALS) {
            return string.equals(value);
        } else if (filterType == REGEXP) {
            // matches() needs the whole string to match, so pattern "foo" fails on "xfoo" while
            // ".*foo" succeeds. The pattern is compiled anew on every call.
            return Pattern.compile(value, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0).matcher(string).matches();
        }
        return false;
    }

    static void addScriptClass(boolean reset, String name, byte[] classBytes) {
        ScriptEvaluator.getInstance().setScriptSource(reset, name, classBytes);
    }

    /**
     * Any Throwable from the script, errors included, is recorded for getLastException and turns
     * into false.
     */
    static boolean evalBooleanExpression(Object target, Object param) {
        try {
            return ScriptEvaluator.getInstance().evaluateBoolean(target);
        } catch (Throwable t) {
            lastThrowable = t;
            return false;
        }
    }

    static String runStringScript(Object target) {
        try {
            String result = ScriptEvaluator.getInstance().evaluateString(target);
            if (result == null) return null;
            // Long results are cut to 997 characters plus "...", so a 1500-character result comes
            // back exactly 1000 characters long.
            if (result.length() > 1000) result = result.substring(0, 997) + "...";
            return result;
        } catch (Throwable t) {
            lastThrowable = t;
            return null;
        }
    }

    /**
     * Renders the stored throwable's stack trace and then clears it, so each failure is reported
     * once and a second call returns null.
     */
    static String getLastException() {
        if (lastThrowable == null) return null;
        StringWriter sw = new StringWriter();
        lastThrowable.printStackTrace(new PrintWriter(sw));
        lastThrowable = null;
        return sw.toString();
    }

    /**
     * Both a throwing toString and a null target (whose call throws NullPointerException) yield a
     * bracketed message naming the exception. If describing that exception throws too, a fixed
     * message is used.
     */
    static String getToString(Object target, Object param) {
        String string = null;
        try {
            string = target.toString();
        } catch (Throwable t) {
            try {
                string = "[toString() threw an exception: " + t.toString() + "]";
            } catch (Throwable t2) {
                string = "[toString() threw an exception]";
            }
        }
        if (string == null) return null;
        // Same truncation rule as runStringScript at ten times the size: anything over 10000
        // characters becomes 9997 characters plus "...".
        if (string.length() > 10000) string = string.substring(0, 9997) + "...";
        return string;
    }

    static StringParameters getStringParameters(String value, int filterType, boolean ignoreCase) {
        return new StringParameters(value, filterType, ignoreCase);
    }

    /**
     * Returns false for a null target and for any exception, including a throwing toString or an
     * invalid regular expression in the parameters.
     */
    static boolean evalToString(Object target, StringParameters parameters) {
        try {
            if (target == null) return false;
            return compareString(target.toString(), parameters.value, parameters.filterType, parameters.ignoreCase);
        } catch (Throwable t) {
            return false;
        }
    }

    static PrimitiveParameters getPrimitiveParameters(int elementType, String fromValue, String toValue, int filterType) {
        return new PrimitiveParameters(elementType, fromValue, toValue, filterType);
    }

    static boolean evalPrimitive(Object target, PrimitiveParameters parameters) {
        try {
            if (target == null) return false;
            // A null fromValue covers parse failures, since PrimitiveParameters stores null when
            // its value string could not be parsed.
            if (parameters.fromValue == null) return false;
            if (parameters.filterType == PRIMITIVE_VALUE) {
                return evalPrimitiveField(target, parameters);
            }
            if (!(parameters.fromValue instanceof Object[])) return false;
            // Array filters wrap the target in an ArrayListView and require its type code to equal
            // the parameter type. Boxed elements of different types never compare equal: an
            // Integer 1 is not equal to a Long 1.
            ArrayListView alv = new ArrayListView(target);
            if (alv.getTypeCode() != parameters.type) return false;
            return comparePrimitiveArray(alv, (Object[]) parameters.fromValue, parameters.filterType);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the target's value of the configured type through the matching native getter, passing
     * the target's runtime class. Booleans must equal fromValue. Every other type needs both
     * bounds and passes when fromValue <= value <= toValue, so an int range "10" to "20" accepts
     * 10, 15 and 20 but not 21.
     */
    private static boolean evalPrimitiveField(Object target, PrimitiveParameters parameters) {
        // Cleared first because the array is shared and would otherwise still hold a previous
        // call's result.
        notFound[0] = false;
        boolean value;
        switch (parameters.type) {
            case ZENDENO_BOOLEAN:
                value = getBooleanField(target, target.getClass(), notFound);
                if (notFound[0]) return false;
                // toValue is not consulted here, so a boolean filter needs only fromValue.
                return value == ((Boolean)parameters.fromValue).booleanValue();
            case ZENDENO_CHAR:
                char charValue = getCharField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                // Characters compare by UTF-16 code unit, so the range 'a' to 'z' takes only the
                // unaccented lowercase ASCII letters.
                return charValue >= ((Character)parameters.fromValue).charValue() && charValue <= ((Character)parameters.toValue).charValue();
            case ZENDENO_FLOAT:
                float floatValue = getFloatField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                // A NaN field value fails both comparisons and so never lies in the range.
                return floatValue >= ((Number)parameters.fromValue).floatValue() && floatValue <= ((Number)parameters.toValue).floatValue();
            case ZENDENO_DOUBLE:
                double doubleValue = getDoubleField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                return doubleValue >= ((Number)parameters.fromValue).doubleValue() && doubleValue <= ((Number)parameters.toValue).doubleValue();
            case ZENDENO_BYTE:
                byte byteValue = getByteField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                return byteValue >= ((Number)parameters.fromValue).byteValue() && byteValue <= ((Number)parameters.toValue).byteValue();
            case ZENDENO_SHORT:
                short shortValue = getShortField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                return shortValue >= ((Number)parameters.fromValue).shortValue() && shortValue <= ((Number)parameters.toValue).shortValue();
            case ZENDENO_INT:
                int intValue = getIntField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                return intValue >= ((Number)parameters.fromValue).intValue() && intValue <= ((Number)parameters.toValue).intValue();
            case ZENDENO_LONG:
                long longValue = getLongField(target, target.getClass(), notFound);
                if (notFound[0] || parameters.toValue == null) return false;
                return longValue >= ((Number)parameters.fromValue).longValue() && longValue <= ((Number)parameters.toValue).longValue();
            default:
                return false;
        }
    }

    /**
     * For every filter type, the list must be at least as long as the array. EQUALS also requires
     * equal length and compares position by position. STARTS_WITH compares the first array.length
     * elements, ENDS_WITH the last ones starting at list.size() - array.length, and CONTAINS looks
     * for a contiguous run anywhere. For list [1,2,3,4] and array [3,4], ENDS_WITH reads list[2]
     * and list[3] and succeeds, while STARTS_WITH compares 1 and 2 and fails.
     */
    public static boolean comparePrimitiveArray(List list, Object[] array, int filterType) {
        if (list.size() < array.length) return false;
        if (filterType == EQUALS && list.size() != array.length) return false;
        if (filterType == CONTAINS) return indexOf(list, array) > -1;
        for (int i = 0; i < array.length; i++) {
            Object expected = array[i];
            Object actual = null;
            // With any other filter type, actual stays null, so the first comparison fails unless
            // the expected element is itself null.
            if (filterType == STARTS_WITH || filterType == EQUALS) actual = list.get(i);
            else if (filterType == ENDS_WITH) actual = list.get(list.size() - array.length + i);
            if (!equals(expected, actual)) return false;
        }
        return true;
    }

    /**
     * Null-tolerant equality: two nulls are equal, a null first argument equals nothing else, and
     * otherwise obj1.equals decides.
     */
    private static boolean equals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) return true;
        if (obj1 == null) return false;
        return obj1.equals(obj2);
    }

    /**
     * Returns the first index at which all of sublist appears contiguously in list, or -1; an
     * empty sublist is found at 0, even in an empty list. For list [5,1,2,1,3] and sublist [1,3],
     * max is 3. The scan skips to i=1, where list[2]=2 breaks the match, then skips to i=3, where
     * list[4]=3 completes it, so 3 is returned.
     */
    private static int indexOf(List list, Object[] sublist) {
        int ocount = list.size();
        int scount = sublist.length;

        if (ocount == 0) return (scount == 0) ? ocount : -1;
        if (scount == 0) return 0;

        Object first = sublist[0];

        // Last start index that still leaves room for the whole sublist; no start beyond it can
        // match.
        int max = ocount - scount;

        for (int i = 0; i <= max; i++) {
            // Look for first element
            if (!equals(list.get(i), first)) {
                while (++i <= max && !equals(list.get(i), first)) ;
            }
            // Found first element. Now look at the rest of the sublist
            if (i <= max) {
                // j walks the list from just after the first match, and end is i + scount, one
                // past where the sublist would finish. j reaching end therefore means every
                // element matched; with a one-element sublist, j already equals end.
                int j = i + 1;
                int end = j + scount - 1;
                for (int k = 1; j < end && equals(list.get(j), sublist[k]); j++, k++);
                if (j == end) {
                    // Found whole sublist
                    return i;
                }
            }
        }
        return -1;
    }

    /** @exclude */
    static class PrimitiveParameters {
        int type;
        /**
         * For PRIMITIVE_VALUE filters this is a single boxed value (the expected boolean or the
         * lower bound). For other filters it is an array of boxed elements of the type's class. It
         * is null when parsing failed.
         */
        Object fromValue;
        /**
         * Upper bound for single-value range tests, parsed the same way as fromValue.
         */
        Object toValue;
        int filterType;

        /**
         * type and filterType are assigned before the parse calls because parse reads both to
         * choose the format.
         */
        PrimitiveParameters(int type, String fromValue, String toValue, int filterType) {
            this.type = type;
            this.filterType = filterType;
            this.fromValue = parse(fromValue);
            this.toValue = parse(toValue);
        }

        /**
         * Character arrays take each character of the string as one element with no separator, so
         * "abc" gives ['a','b','c']. Other types split on commas, so "1,2,3" gives an Integer
         * array of three. StringTokenizer drops empty tokens, so "1,,2" yields two elements;
         * integral types do not trim spaces, so "1, 2" fails. Any exception is printed and yields
         * null.
         */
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
                    // The typed array from getArray makes the result, for example, an Integer[]
                    // rather than an Object[]. An unknown type gives a null array, whose toArray
                    // call throws and so ends in a null result.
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

        /**
         * Booleans are true only for "true" in any case and never fail. A char value keeps just
         * its first character, so "xyz" gives 'x', and an empty string throws. Numeric types throw
         * on malformed or out-of-range text, so "300" fails for a byte.
         */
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

    /** @exclude */
    static class StringParameters {
        /**
         * Bundles the compareString arguments so they are built once and reused on each
         * evalToString call.
         */
        String value;
        int filterType;
        boolean ignoreCase;

        StringParameters(String value, int filterType, boolean ignoreCase) {
            this.value = value;
            this.filterType = filterType;
            this.ignoreCase = ignoreCase;
        }
    }
}
