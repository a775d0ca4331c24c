/*
 * Pairs a reflective field, constructor or method with its name and JVM descriptor, computed once
 * at construction so the comparators and hashing can reuse them. A field gets a type descriptor, a
 * constructor a method descriptor with a void return such as "(I)V", and a method its real return
 * type.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

@SuppressWarnings("unchecked")
class MemberInfo
{
    public final Member member;
    public final String name;
    public final String descriptor;

    public MemberInfo(Field field)
    {
        this.member = field;
        this.name = field.getName();
        this.descriptor = SuidCalculator.getTypeDescriptor(field.getType());
    }

    public MemberInfo(Constructor constructor)
    {
        this.member = constructor;
        // Constructor.getName gives the class name; SuidCalculator writes "<init>" in its place.
        this.name = constructor.getName();
        this.descriptor = SuidCalculator.getMethodDescriptor(constructor.getParameterTypes(), void.class);
    }

    public MemberInfo(Method method)
    {
        this.member = method;
        this.name = method.getName();
        this.descriptor = SuidCalculator.getMethodDescriptor(method.getParameterTypes(), method.getReturnType());
    }
}
