package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeCallState;

import java.lang.reflect.Method;

public class SqlStatementProbe extends ProbeCallState {
    Method preparedStatementMethod;
    Method queryStringMethod;

    SqlStatementProbe(AbstractInterceptorProbe pi) {
        super(pi);
        preparedStatementMethod = UNRESOLVED_METHOD;
        queryStringMethod = UNRESOLVED_METHOD;
    }

    public Object getPreparedStatement(Object object) {
        preparedStatementMethod = resolveMethod(preparedStatementMethod, object.getClass(), "preparedStatement");
        return invoke(preparedStatementMethod, object);
    }

    public Object getQueryString(Object object) {
        queryStringMethod = resolveMethod(queryStringMethod, object.getClass(), "getQueryString");
        return invoke(queryStringMethod, object);
    }
}
