/*
 * Orders MemberInfo entries by name first and, for overloads with equal names, by descriptor. This
 * gives methods a total order, so the serialized stream is reproducible.
 */
package com.zendeno.agent.util;

import java.util.Comparator;

@SuppressWarnings("unchecked")
final class MemberComparator implements Comparator
{
    public int compareByNameThenDescriptor(MemberInfo mi1, MemberInfo mi2)
    {
        int comp = mi1.name.compareTo(mi2.name);
        if (comp == 0)
        {
            comp = mi1.descriptor.compareTo(mi2.descriptor);
        }
        return comp;
    }

    public int compare(Object obj1, Object obj2)
    {
        return compareByNameThenDescriptor((MemberInfo)obj1, (MemberInfo)obj2);
    }
}
