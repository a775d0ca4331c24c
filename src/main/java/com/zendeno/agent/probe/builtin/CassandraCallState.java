/*
 * Reads a statement's prepared statement and query string by calling the methods
 * "preparedStatement" and "getQueryString" through reflection, on whatever class the given object
 * has at runtime.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeCallState;

import java.lang.reflect.Method;

public class CassandraCallState extends ProbeCallState {
    Method preparedStatementMethod;
    Method queryStringMethod;

    CassandraCallState(AbstractInterceptorProbe pi) {
        super(pi);
        // Both lookups start unresolved, so the first getter call does the resolution.
        preparedStatementMethod = unresolvedMethod;
        queryStringMethod = unresolvedMethod;
    }

    public Object getPreparedStatement(Object object) {
        // The current field value is passed in and the result stored back, so later calls reuse
        // what was resolved.
        preparedStatementMethod = resolveMethod(preparedStatementMethod, object.getClass(), "preparedStatement");
        return invokeMethod(preparedStatementMethod, object);
    }

    public Object getQueryString(Object object) {
        queryStringMethod = resolveMethod(queryStringMethod, object.getClass(), "getQueryString");
        return invokeMethod(queryStringMethod, object);
    }
}
