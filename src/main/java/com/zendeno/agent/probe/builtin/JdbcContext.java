/*
 * Per-thread JDBC state tracking the current statement and connection, a nesting depth for calls
 * within calls, lazily created timers, a stack of SQL from prepare calls, and per-statement batch
 * state. exit unwinds the depth and, at the outermost level, notifies the probe, clears the call
 * data and pops the active payload.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.util.data.CallTimer;
import com.zendeno.agent.util.collections.ObjectStack;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Thread state of the JDBC probe.
 */
public class JdbcContext extends ProbeThreadState {

    public CountingPayloadInfo payloadInfo;

    Object statement;
    Object connection;
    int nestingDepth;
    private CallTimer connectionTimer;
    private CallTimer statementTimer;
    ObjectStack prepareSqlStack = new ObjectStack();
    // batch state of each statement of this thread that has pending batch entries
    final Map batchStates = new WeakHashMap();

    JdbcContext(AbstractInterceptorProbe probe) {
        super(probe);
    }

    /**
     * Created on first use, like the statement timer.
     */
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

    void exit(StatementProbe interceptor) {
        // The depth never goes below zero. For example, 2 becomes 1 and nothing else happens,
        // while 1 becomes 0 and triggers the cleanup. A call at 0 stays at 0 and runs the cleanup
        // again.
        if (nestingDepth > 0) {
            nestingDepth--;
        }
        if (nestingDepth == 0) {
            interceptor.onOutermostExit(this);
            statement = null;
            connection = null;
            // The context is popped only when a payload was set, keeping it balanced with the push
            // for that payload.
            if (payloadInfo != null) {
                interceptor.contextImpl.pop();
                payloadInfo = null;
            }
        }
    }

}
