/*
 * Privileged action that carries a loader, a class name and the class bytes. run, invoked by
 * AccessController.doPrivileged, returns the Class that the carried ScriptClassLoader defines from
 * those bytes.
 */
package com.zendeno.agent.util;

import java.security.PrivilegedExceptionAction;

class DefineClassAction implements PrivilegedExceptionAction
{
    final String className;
    final byte[] classBytes;
    final ScriptClassLoader loader;
    
    DefineClassAction(ScriptClassLoader loader, String className, byte[] classBytes)
    {
        this.loader = loader;
        this.className = className;
        this.classBytes = classBytes;
    }
	
	public Class defineClass() throws ClassNotFoundException
	{
		return loader.defineScriptClass(className, classBytes);
	}
	
	public Object run() throws Exception
	{
		return defineClass();
	}
}
