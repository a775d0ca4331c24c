/*
 * Orders MemberInfo entries by descriptor string alone. Constructors use it because they all share
 * one name and differ only in descriptor.
 */
package com.zendeno.agent.util;

import java.util.Comparator;

@SuppressWarnings("unchecked")
final class DescriptorComparator implements Comparator
{
    public int compareByDescriptor(MemberInfo mi1, MemberInfo mi2)
    {
        return mi1.descriptor.compareTo(mi2.descriptor);
    }

    public int compare(Object obj1, Object obj2)
    {
        return compareByDescriptor((MemberInfo)obj1, (MemberInfo)obj2);
    }
}
