/*
 * Privileged action that reflectively calls the public no-argument getJMSDestination method on a
 * JMS message and returns the result.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

class DestinationLookup implements PrivilegedExceptionAction {

    final Object message;
    final JmsProbe probe;

    DestinationLookup(JmsProbe probe, Object message) {
        this.probe = probe;
        this.message = message;
    }

    public Object run() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The method is looked up on the message's runtime class.
        Method method = message.getClass().getMethod("getJMSDestination", JmsProbe.CLASSES_NO_PARAMETERS);
        // Needed because a public method declared in a non-public implementation class otherwise
        // fails with IllegalAccessException when invoked reflectively.
        method.setAccessible(true);
        return method.invoke(message, JmsProbe.OBJECTS_NO_PARAMETERS);
    }

}
