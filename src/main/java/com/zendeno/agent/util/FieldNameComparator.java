/*
 * Orders MemberInfo entries by field name alone, which is enough because field names are unique
 * within one class.
 */
package com.zendeno.agent.util;

import java.util.Comparator;

@SuppressWarnings("unchecked")
final class FieldNameComparator implements Comparator
{
    public int compareByName(MemberInfo mi1, MemberInfo mi2)
    {
        return mi1.name.compareTo(mi2.name);
    }

    public int compare(Object obj1, Object obj2)
    {
        return compareByName((MemberInfo)obj1, (MemberInfo)obj2);
    }
}
