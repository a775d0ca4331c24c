package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.util.data.CallTimer;
import com.zendeno.agent.util.data.Stopwatch;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Thread state of the JDBC probe.
 */
public class JdbcContext extends ProbeThreadState {

    public CountingPayloadInfo payloadInfo;

    Statement statement;
    Connection connection;
    int nestingDepth;
    private CallTimer connectionTimer;
    private CallTimer statementTimer;
    Stopwatch stopwatch = new Stopwatch();

    JdbcContext(AbstractInterceptorProbe probe) {
        super(probe);
    }

    private CallTimer getConnectionTimer() {
        if (connectionTimer == null) {
            connectionTimer = new CallTimer();
        }
        return connectionTimer;
    }

    /**
     * Returns the statement timer, created on first use.
     */
    protected CallTimer getStatementTimer() {
        if (statementTimer == null) {
            statementTimer = new CallTimer();
        }
        return statementTimer;
    }

    private void leave(StatementProbe interceptor) {
        if (nestingDepth > 0) {
            nestingDepth--;
        }
        if (nestingDepth == 0) {
            interceptor.onStart(this);
            statement = null;
            connection = null;
        }
    }

}
