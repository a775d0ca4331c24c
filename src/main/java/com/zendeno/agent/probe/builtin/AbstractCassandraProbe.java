/*
 * Base for Cassandra driver probes, intercepting synchronous and asynchronous execute calls on
 * Session and SessionManager. onEnter uses the thread's CassandraCallState to decide whether to
 * track the call, describes the statement and has the subclass create a payload. onExit takes the
 * payload back from the same thread state, times it, and passes it to finishPayload and the
 * onPayloadEnd hook. Subclasses supply payload creation and completion.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

/**
 * Probe for Apache Cassandra.
 */
public abstract class AbstractCassandraProbe extends AbstractInterceptorProbe {

    public static final int SYNC = 0;
    public static final int ASYNC = 1;

    private static final int PLAIN_STATEMENT = 0;
    private static final int PREPARED_STATEMENT = 1;

    /**
     * Per-thread call state, created through CassandraStateLocal with a reference to this probe.
     */
    private ThreadLocal contextHolder = new CassandraStateLocal(this);

    protected abstract CassandraPayload createPayload(CassandraCallState parent, int type, String query);

    protected abstract void finishPayload(CassandraCallState parent, CassandraPayload payload);

    /**
     * Returns null while the context is not recording, which makes onEnter skip the call entirely.
     */
    protected CassandraCallState currentContext() {
        if (contextImpl.isRecording()) {
            return getThreadContext();
        } else {
            return null;
        }
    }

    public CassandraCallState getThreadContext() {
        return (CassandraCallState) contextHolder.get();
    }

    public ProbeMetaData getMetaData() {
        // The two custom type names are listed in the order of PLAIN_STATEMENT (0) and
        // PREPARED_STATEMENT (1).
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames(new String[]{"Statement execution", "Prepared statement execution"});
        metaData.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 1.0f, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);
        return metaData;
    }

    /**
     * Always returns false in this class.
     */
    protected boolean isSupported() {
        return false;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 24832;
        // The labels end in 0 for the synchronous methods and 1 for the asynchronous ones,
        // mirroring the values of SYNC and ASYNC. Only parameter 0, the statement, is passed to
        // onEnter.
        return new InterceptionMethod[]{
            new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", flags)
                .setEnterParameterIndices(new int[]{0}).setLabel("execute_0"),
            new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", flags)
                .setEnterParameterIndices(new int[]{0}).setLabel("execute_1"),
            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", flags)
                .setEnterParameterIndices(new int[]{0}).setLabel("execute_0"),
            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", flags)
                .setEnterParameterIndices(new int[]{0}).setLabel("execute_1")
        };
    }

    public void onEnter(int execution, Class origin, Object session, Object statement) {
        CassandraCallState parent = currentContext();
        // No payload is created when not recording or when the thread state's enter() declines the
        // call.
        if (parent == null || !parent.enter()) {
            return;
        }
        int type = statementType(statement);
        String description = describeStatement(parent, execution, type, statement);
        CassandraPayload payload = createPayload(parent, type, description);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
    }

    public void onExit(int execution, Class origin) {
        // Reads the thread state without checking recording, so a call entered while recording is
        // still closed after recording stops. A null payload from exit means nothing was started
        // for this call.
        CassandraCallState parent = getThreadContext();
        CassandraPayload payload = (CassandraPayload) parent.exit(this);
        if (payload != null) {
            payload.calculateTime(contextImpl);
            finishPayload(parent, payload);
            onPayloadEnd(parent, payload);
        }
    }

    /**
     * No-op hook that subclasses may override. It runs after finishPayload.
     */
    protected void onPayloadEnd(CassandraCallState parent, CassandraPayload payload) {
    }

    private int statementType(Object statement) {
        // The exact class name is compared, so subclasses of BoundStatement are treated as plain
        // statements.
        if (statement.getClass().getName().equals("com.datastax.driver.core.BoundStatement")) {
            return PREPARED_STATEMENT;
        } else {
            return PLAIN_STATEMENT;
        }
    }

    /**
     * For example, an asynchronous prepared statement whose query string is "SELECT * FROM t"
     * yields "[Async] SELECT * FROM t". A plain statement is described by its toString.
     */
    private String describeStatement(CassandraCallState parent, int execution, int type, Object statement) {
        StringBuilder buffer = new StringBuilder();
        if (execution == ASYNC) {
            buffer.append("[Async] ");
        }
        if (type == PREPARED_STATEMENT) {
            // "<unknown>" is used when either the prepared statement or its query string cannot be
            // found.
            Object preparedStatement = parent.getPreparedStatement(statement);
            if (preparedStatement != null) {
                Object query = parent.getQueryString(preparedStatement);
                if (query != null) {
                    buffer.append(query);
                } else {
                    buffer.append("<unknown>");
                }
            } else {
                buffer.append("<unknown>");
            }
        } else if (type == PLAIN_STATEMENT) {
            buffer.append(statement);
        }
        return buffer.toString();
    }

}
