/*
 * Loads classes whose names start with a set prefix, taking their bytes from either a directory of
 * class files or an in-memory map, and sends all other names to the default lookup. setFileSource
 * or setMapSource must be called before any load, because findClass reads prefix; each setter
 * clears the other source. Bytes read from disk are cached in the shared ScriptClassLoaders
 * registry under their File, so loaders sharing that cache reuse them. Classes are defined through
 * DefineClassAction under doPrivileged.
 */
package com.zendeno.agent.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Map;

class ScriptClassLoader extends ClassLoader
{
    private ScriptClassLoaders cache;
    private String prefix;
    
    private Map classBytes;
    private File classDir;
    private String rootName;
    
    ScriptClassLoader(ClassLoader parent, ScriptClassLoaders cache)
    {
        super(parent);
        
        this.cache = cache;
    }
    
    void setFileSource(File classDir, String rootName, String scriptClassPrefix)
    {
        this.classDir = classDir;
        this.rootName = rootName;
        this.classBytes = null;
        this.prefix = scriptClassPrefix;
    }
    
    void setMapSource(Map classBytes, String scriptClassPrefix)
    {
        this.classBytes = classBytes;
        this.classDir = null;
        this.prefix = scriptClassPrefix;
    }

    /**
     * Defines classes with the script class prefix from the class directory or the class bytes map.
     * @exception ClassNotFoundException if the class file is missing or empty
     *            or the map holds no bytes for the class
     */
    protected Class findClass(String className) throws ClassNotFoundException
    {
        // A directory source takes precedence when set. With only a map, a name missing from it
        // throws ClassNotFoundException.
        if (className.startsWith(prefix))
        {
            if (classDir != null)
            {
                return defineFromBytes(className, readClassBytes(className));
            }
            if ((classBytes != null) && classBytes.containsKey(className))
            {
                return defineFromBytes(className, (byte[])classBytes.get(className));
            }
            
            throw new ClassNotFoundException(className);
        }
        else
        {
            // ClassLoader's default findClass throws ClassNotFoundException.
            return super.findClass(className);
        }
    }

    /*
     * Loads class data.
     */
    private byte[] readClassBytes(String className) throws ClassNotFoundException
    {
        // The file name is the class name with its first rootName.length() characters cut off. For
        // example, rootName "s." and class "s.Foo" give Foo.class in classDir; any remaining dots
        // are not turned into path separators.
        File classFile = new File(classDir, className.substring(rootName.length()) + ".class");
        byte[] classBytes = (byte[])cache.getRegistry().get(classFile);
        boolean notCached = (classBytes == null);
        
        if (notCached)
        {
            // A missing, non-regular or zero-length file counts as not found, before any read is
            // tried.
            if (!classFile.isFile() || classFile.length() == 0)
                throw new ClassNotFoundException(className);
            
            classBytes = new byte[(int)classFile.length()]; // hopefully not too big for an int
            try (DataInputStream classData = new DataInputStream(new FileInputStream(classFile)))
            {
                classData.readFully(classBytes);
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new ClassNotFoundException(className, e);
            }
    	}
        
        // Only bytes freshly read from disk are stored; an existing cache entry is left as it is.
        if (notCached)
            cache.getRegistry().put(classFile, classBytes);
        
        return classBytes;
    }
    
    private Class defineFromBytes(String className, byte[] classBytes) throws ClassNotFoundException
    {
        try
    	{
        	// define Class always with and in the ScriptClassLoader
        	return (Class)AccessController.doPrivileged(new DefineClassAction(this, className, classBytes));
    	}
    	catch (PrivilegedActionException pae)
    	{
    		// doPrivileged wraps only checked exceptions, and ClassNotFoundException is the one
    		// this path declares. Unchecked errors such as ClassFormatError pass through without
    		// wrapping.
    		throw (ClassNotFoundException)pae.getException();
    	}
    }

    // gives DefineClassAction access to the protected defineClass
    Class defineScriptClass(String className, byte[] classBytes)
    {
        return defineClass(className, classBytes, 0, classBytes.length);
    }
}
