/*
 * Derives a serialVersionUID from a class's structure rather than from a declared field.
 * computeSerialVersionUID writes these into a DataOutputStream, in fixed order: the name, access
 * flags, sorted interface names, filtered fields, static initializer, constructors and methods. It
 * then folds the first eight bytes of the SHA digest into a long. MemberInfo supplies each
 * member's name and JVM descriptor, built with getTypeDescriptor and getMethodDescriptor, and
 * three comparators fix the member order. The static-initializer check uses a private
 * ObjectStreamClass method that HasStaticInitializerAction resolves into the shared
 * hasStaticInitializerMethod field.
 */
package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes the serial version UID of a class from a SHA hash of its name,
 * modifiers, interfaces and non-private members.
 */
public class SuidCalculator
{
    /**
     * Set by HasStaticInitializerAction on first use. While it is still null, every call to
     * hasStaticInitializer tries to resolve it again.
     */
    static Method hasStaticInitializerMethod;

    public static long computeSerialVersionUID(Class cl)
    {
        // Classes that are not Serializable, and dynamic proxy classes, get 0 without any hashing.
        if (Serializable.class.isAssignableFrom(cl) && !Proxy.isProxyClass(cl))
        {
            try
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                // 1 Java Language class name
                dout.writeUTF(cl.getName());

                // 2 Class modifiers as an int
                int mods = cl.getModifiers();

                // Only these four bits count for the class; any other modifier, such as STATIC on
                // a nested class, is dropped.
                int classAccessFlags = mods &
                        (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);

                // Fetched this early because the interface ABSTRACT rule below needs the method
                // count. The same array is reused for the method entries later.
                Method[] allMethods = cl.getDeclaredMethods();

                if ((classAccessFlags & Modifier.INTERFACE) != 0)
                {
                    // interfaces are only flagged ABSTRACT if they declare methods
                    classAccessFlags = (allMethods.length > 0) ? (classAccessFlags | Modifier.ABSTRACT) : (classAccessFlags & ~Modifier.ABSTRACT);
                }

                dout.writeInt(classAccessFlags);

                // Array classes contribute no interface names.
                if (!cl.isArray())
                {
                    Class[] interfaces = cl.getInterfaces();
                    String[] ifaceNames = new String[interfaces.length];
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        ifaceNames[i] = interfaces[i].getName();
                    }
                    // Sorting by name makes the stream independent of the order getInterfaces
                    // returns.
                    Arrays.sort(ifaceNames);
                    for (String name : ifaceNames)
                    {
                        dout.writeUTF(name);
                    }
                }

                Field[] fields = cl.getDeclaredFields();
                MemberInfo[] fieldInfos = new MemberInfo[fields.length];
                for (int i = 0; i < fields.length; i++)
                {
                    fieldInfos[i] = new MemberInfo(fields[i]);
                }
                Arrays.sort(fieldInfos, new FieldNameComparator());
                for (MemberInfo fieldInfo : fieldInfos)
                {
                    int fieldModifiers = fieldInfo.member.getModifiers();
                    int fieldAccessFlags = fieldModifiers & (Modifier.PUBLIC | Modifier.PRIVATE |
                                Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL |
                                Modifier.VOLATILE | Modifier.TRANSIENT);
                    // A field is written unless it is private and also static or transient. For
                    // example, private int x is written but private static int y is skipped.
                    if (((fieldModifiers & Modifier.PRIVATE) == 0) ||
                            ((fieldModifiers & (Modifier.STATIC | Modifier.TRANSIENT)) == 0))
                    {
                        // Field descriptors are written in slash form, whereas constructor and
                        // method descriptors below are converted to dots.
                        dout.writeUTF(fieldInfo.name);
                        dout.writeInt(fieldAccessFlags);
                        dout.writeUTF(fieldInfo.descriptor);
                    }
                }

                // Written as a synthetic static method entry, so adding or removing a static
                // initializer changes the hash.
                if (hasStaticInitializer(cl))
                {
                    dout.writeUTF("<clinit>");
                    dout.writeInt(Modifier.STATIC);
                    dout.writeUTF("()V");
                }

                Constructor[] constructors = cl.getDeclaredConstructors();
                MemberInfo[] constructorInfos = new MemberInfo[constructors.length];
                for (int i = 0; i < constructors.length; i++)
                {
                    constructorInfos[i] = new MemberInfo(constructors[i]);
                }
                // Every constructor is written under the name <init>, so the descriptor alone sets
                // their order.
                Arrays.sort(constructorInfos, new DescriptorComparator());
                for (MemberInfo constructorInfo : constructorInfos)
                {
                    int constructorModifiers = constructorInfo.member.getModifiers();
                    int constructorAccessFlags = constructorModifiers & (Modifier.PROTECTED | Modifier.PUBLIC |
                            Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED |
                            Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                    // Private constructors are left out of the stream.
                    if ((constructorModifiers & Modifier.PRIVATE) == 0)
                    {
                        dout.writeUTF("<init>");
                        dout.writeInt(constructorAccessFlags);
                        dout.writeUTF(constructorInfo.descriptor.replace('/', '.'));
                    }
                }

                List nativeMethodProxies = new ArrayList();
                MemberInfo[] methodInfos = new MemberInfo[allMethods.length];
                // Proxies are collected before any method is written, because a method's native
                // flag depends on whether a matching proxy exists anywhere in the class.
                for (int i = 0; i < allMethods.length; i++)
                {
                    methodInfos[i] = new MemberInfo(allMethods[i]);
                    
                    // collect native method proxies; they mark their target method as native
                    if (methodInfos[i].name.startsWith("__ejt_nmp_"))
                        nativeMethodProxies.add(methodInfos[i]);
                }

                // Sorted by name, then by descriptor, so overloads always come out in the same
                // order.
                Arrays.sort(methodInfos, new MemberComparator());
                for (MemberInfo methodInfo : methodInfos)
                {
                    int methodModifiers = methodInfo.member.getModifiers();
                    int methodAccessFlags = methodModifiers & (Modifier.PUBLIC | Modifier.PRIVATE |
                            Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED |
                            Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                    // The "__ejt_nmp_" methods themselves never appear in the stream. Only their
                    // targets are written, with the native bit added.
                    if (((methodModifiers & Modifier.PRIVATE) == 0) && !methodInfo.name.startsWith("__ejt_nmp_"))
                    {
                        dout.writeUTF(methodInfo.name);
                        dout.writeInt(addNativeFlag(methodAccessFlags, methodInfo, nativeMethodProxies));
                        dout.writeUTF(methodInfo.descriptor.replace('/', '.'));
                    }
                }
                dout.flush();

                // A missing digest algorithm becomes a SecurityException carrying the original
                // message.
                MessageDigest md = MessageDigest.getInstance("SHA");
                byte[] hashBytes = md.digest(bout.toByteArray());
                long hash = 0;
                // Uses at most the first eight digest bytes, little-endian. The loop starts at
                // byte 7 and shifts left each step, so byte 0 lands in the lowest 8 bits. Digest
                // bytes 01 02 … 08 give 0x0807060504030201.
                for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--)
                {
                    hash = (hash << 8) | (hashBytes[i] & 0xFF);
                }
                return hash;
            }
            catch (IOException e)
            {
                // Writes to a ByteArrayOutputStream do not throw IOException, so reaching this
                // block counts as an internal error.
                throw new InternalError();
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new SecurityException(e.getMessage());
            }
        }
        else
            return 0L;
    }

    private static int addNativeFlag(int methodAccessFlags, MemberInfo methodInfo, List nativeMethodProxies)
    {
        for (Object o : nativeMethodProxies)
        {
            MemberInfo nativeMethodProxyInfo = (MemberInfo)o;
            if (nativeMethodProxyInfo.descriptor.equals(methodInfo.descriptor) &&
                    nativeMethodProxyInfo.name.equals("__ejt_nmp_" + methodInfo.name))
                return methodAccessFlags | Modifier.NATIVE;
        }

        return methodAccessFlags;
    }

    private static boolean hasStaticInitializer(Class cl)
    {
        // The lookup runs inside doPrivileged because setAccessible may need permission. On
        // failure an InternalError is thrown, as no serialVersionUID can be computed without it.
        if (hasStaticInitializerMethod == null)
        {
            try
            {
                AccessController.doPrivileged(new HasStaticInitializerAction());
            }
            catch (Exception e)
            {
                throw new InternalError(e);
            }
        }

        try
        {
            // The target method is static, so the receiver is null and cl is the only argument.
            return (Boolean)hasStaticInitializerMethod.invoke(null, new Object[] { cl });
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Reflective invocation failures also yield false.
        return false;
    }

    /**
     * Returns JVM type signature for given class.
     */
    static String getTypeDescriptor(Class cl)
    {
        // Each array dimension adds a leading '['. For example, int[][] gives "[[I" and String[]
        // gives "[Ljava/lang/String;".
        StringBuilder sbuf = new StringBuilder();
        while (cl.isArray())
        {
            sbuf.append('[');
            cl = cl.getComponentType();
        }
        if (cl.isPrimitive())
        {
            if (cl == Integer.TYPE)
            {
                sbuf.append('I');
            }
            else if (cl == Byte.TYPE)
            {
                sbuf.append('B');
            }
            else if (cl == Long.TYPE)
            {
                sbuf.append('J');
            }
            else if (cl == Float.TYPE)
            {
                sbuf.append('F');
            }
            else if (cl == Double.TYPE)
            {
                sbuf.append('D');
            }
            else if (cl == Short.TYPE)
            {
                sbuf.append('S');
            }
            else if (cl == Character.TYPE)
            {
                sbuf.append('C');
            }
            else if (cl == Boolean.TYPE)
            {
                sbuf.append('Z');
            }
            else if (cl == Void.TYPE)
            {
                sbuf.append('V');
            }
            else
            {
                // All nine primitive Class objects are matched above, so this branch is reached
                // only for an unrecognized primitive.
                throw new InternalError();
            }
        }
        else
        {
            sbuf.append('L').append(cl.getName().replace('.', '/')).append(';');
        }
        return sbuf.toString();
    }

    /**
     * Returns JVM type signature for given list of parameters and return type.
     */
    static String getMethodDescriptor(Class[] paramTypes, Class retType)
    {
        // Example: parameters (int, String) with a void return give "(ILjava/lang/String;)V".
        StringBuilder sbuf = new StringBuilder();
        sbuf.append('(');
        for (Class paramType : paramTypes)
        {
            sbuf.append(getTypeDescriptor(paramType));
        }
        sbuf.append(')');
        sbuf.append(getTypeDescriptor(retType));
        return sbuf.toString();
    }
}
