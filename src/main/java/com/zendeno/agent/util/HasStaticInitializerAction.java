/*
 * Privileged action that resolves the private ObjectStreamClass.hasStaticInitializer(Class)
 * method, makes it accessible and only then stores it in SuidCalculator's shared field. If the method is
 * absent, NoSuchMethodException propagates to the caller.
 */
package com.zendeno.agent.util;

import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

@SuppressWarnings("unchecked")
final class HasStaticInitializerAction implements PrivilegedExceptionAction
{
    public Object run() throws NoSuchMethodException
    {
        Method method = ObjectStreamClass.class.getDeclaredMethod("hasStaticInitializer", Class.class);
        method.setAccessible(true);
        SuidCalculator.hasStaticInitializerMethod = method;
        return null;
    }
}
