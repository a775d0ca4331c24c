/*
 * Intercepts JDBC execute, batch and prepare calls so that each outermost execution is timed as
 * one payload event. Prepare calls push their SQL on a per-thread stack, and while recording each
 * created statement is mapped to that SQL, so later prepared or batch executions can be described
 * by it. Every execute entry goes through startRecording, which creates the event only at nesting
 * depth 0 and then increments the depth. The matching exit runs completeExecution, or endExecution
 * on exception, and both finish the event only at depth 1 and always call JdbcContext.exit. Batch
 * hooks keep one BatchState per statement until executeBatch consumes it.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.jpa.JpaProbe;
import com.zendeno.agent.probe.collect.ProbeDebug;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.base.maps.MapBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public abstract class StatementProbe extends AbstractInterceptorProbe {

  private static final int STATEMENT_KIND = 0;
  private static final int PREPARED_KIND = 1;
  private static final int BATCH_KIND = 2;
  public static final String STATEMENT_TYPE = "java/sql/Statement";
  protected static final String CONNECTION_TYPE = "java/sql/Connection";
  protected static final String PREPARED_STATEMENT_TYPE = "java/sql/PreparedStatement";
  public static final String EXECUTE_BATCH_NAME = "executeBatch";
  public static final String EXECUTE_BATCH_DESCRIPTOR = "()[I";
  private static final String UNRECORDED_TEXT = "<unrecorded prepared statement creation>";
  /**
   * This is the per-thread JdbcContext shared by all hooks of one call chain. It holds the nesting
   * depth, the current payload, the statement, the connection, the batch states and the stack of
   * prepare SQL.
   */
  private ThreadLocal stateHolder = new JdbcStateLocal(this);
  /**
   * Maps each statement prepared while recording to the SQL it was prepared with;
   * getRecordedCreationText reads it.
   */
  private final Map creationTexts;
  private final JpaProbe recorder;
  /**
   * When false, ad-hoc statement SQL and SQL batches are replaced by generic descriptions.
   */
  private boolean captureSql;

  public StatementProbe(JpaProbe jpaProbe) {
    this.creationTexts = new MapBuilder().initialCapacity(16).weakKeys().makeMap();
    this.captureSql = true;
    this.recorder = jpaProbe;
  }

  public StatementProbe() {
    this.creationTexts = new MapBuilder().initialCapacity(16).weakKeys().makeMap();
    this.captureSql = true;
    this.recorder = null;
  }

  protected abstract void recordEvent(JdbcContext jdbcContext, CountingPayloadInfo countingPayloadInfo, Object object);

  protected abstract CountingPayloadInfo createEvent(String str, JdbcContext jdbcContext);

  protected void onOutermostExit(JdbcContext jdbcContext) {
  }

  /**
   * Labels match the handler names of this class, for example "execPrep" and enterExecPrep,
   * exitExecPrep and exceptionExecPrep. Enter-parameter index 0 is set exactly on the methods
   * whose first argument is the SQL string, and those are the handlers that take a sql parameter.
   */
  public InterceptionMethod[] getInterceptionMethods() {
    int[] enterParameterIndices = {0};
    int funcs = 8512;
    int batchFuncs = 14400;
    int prepFuncs = 8256;
    return new InterceptionMethod[]{new InterceptionDefinition(STATEMENT_TYPE, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;)I", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;I)I", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;[I)I", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;)Z", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;I)Z", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;[I)Z", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", funcs).setLabel("execute").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "executeQuery", "()Ljava/sql/ResultSet;", funcs).setLabel("execPrep"), new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "executeUpdate", "()I", funcs).setLabel("execPrep"), new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "execute", "()Z", funcs).setLabel("execPrep"), new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "addBatch", "()V", batchFuncs).setLabel("addBatchPrep"), new InterceptionDefinition(STATEMENT_TYPE, "addBatch", "(Ljava/lang/String;)V", batchFuncs).setLabel("addBatch").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(STATEMENT_TYPE, "clearBatch", "()V", batchFuncs).setLabel("clearBatch"), new InterceptionDefinition(STATEMENT_TYPE, EXECUTE_BATCH_NAME, EXECUTE_BATCH_DESCRIPTOR, funcs).setLabel("execBatch"), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices), new InterceptionDefinition(CONNECTION_TYPE, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", prepFuncs).setLabel("prepare").setEnterParameterIndices(enterParameterIndices)};
  }

  /**
   * Runs only while recording: it appends the SQL to the statement's BatchState, creating that
   * state on first use.
   */
  public void enterAddBatch(Class klass, Object statement, String sql) {
    JdbcContext jdbcContext = getActiveContext();
    if (jdbcContext != null) {
      getBatchState(jdbcContext, statement).addDescription(sql);
    }
  }

  protected JdbcContext getActiveContext() {
    if (super.contextImpl.isRecording()) {
      return getThreadContext();
    }
    return null;
  }

  /**
   * Records one queued row of a prepared batch. With the default getBatchParameters returning
   * null, only the count grows.
   */
  public void enterAddBatchPrep(Class klass, Object statement) {
    JdbcContext jdbcContext = getActiveContext();
    if (jdbcContext != null) {
      getBatchState(jdbcContext, statement).addParameters(getBatchParameters(jdbcContext, statement, false));
    }
  }

  /**
   * Subclasses that can read bound parameters override this; null means nothing is appended.
   */
  protected SortedMap getBatchParameters(JdbcContext jdbcContext, Object statement, boolean fullParameters) {
    return null;
  }

  public void enterClearBatch(Class klass, Object statement) {
    JdbcContext jdbcContext = getActiveContext();
    if (jdbcContext != null) {
      // Dropping the state means a later executeBatch describes only the rows added after the
      // clear.
      jdbcContext.batchStates.remove(statement);
    }
  }

  public void enterExecBatch(Class klass, Object statement) {
    // A batch starts with empty text; completeExecution later fills in the description from the
    // BatchState.
    startRecording("", statement, BATCH_KIND);
  }

  public void exitExecBatch(Class klass) {
    completeExecution(BATCH_KIND);
  }

  public void exceptionExecBatch(Throwable x, Class klass) {
    // A failed batch also discards its BatchState, which a successful batch consumes in
    // completeExecution.
    endExecution(true);
  }

  public void enterExecute(Class klass, Object statement, String sql) {
    startRecording(sql, statement, STATEMENT_KIND);
  }

  public void exitExecute(Class klass) {
    completeExecution(STATEMENT_KIND);
  }

  public void exceptionExecute(Throwable x, Class klass) {
    endExecution(false);
  }

  /**
   * This is the exception path for every kind. At depth 1 it only calls onEnd and, for batches,
   * removes the outermost statement's batch state; no event is recorded. The finally block calls
   * exit even when recording stopped during the call, falling back to the thread context.
   */
  private void endExecution(boolean clearBatch) {
    JdbcContext jdbcContext = getActiveContext();
    try {
      if (jdbcContext != null && jdbcContext.nestingDepth == 1) {
        onEnd(jdbcContext);
        if (clearBatch) {
          jdbcContext.batchStates.remove(jdbcContext.statement);
        }
      }
    } finally {
      if (jdbcContext == null) {
        jdbcContext = getThreadContext();
      }
      jdbcContext.exit(this);
    }
  }

  protected void onEnd(JdbcContext jdbcContext) {
  }

  protected void onConnection(int kind, JdbcContext jdbcContext, Object connection) {
  }

  public void enterExecPrep(Class klass, Object statement) {
    // The SQL captured at prepare time describes the event. If the statement was prepared while
    // not recording, the placeholder text is used instead.
    startRecording(getRecordedCreationText(statement), statement, PREPARED_KIND);
  }

  public void exitExecPrep(Class klass) {
    completeExecution(PREPARED_KIND);
  }

  public void exceptionExecPrep(Throwable x, Class klass) {
    exceptionExecute(x, klass);
  }

  public void enterPrepare(Class klass, Object connection, String sql) {
    // The SQL is pushed even when not recording, so every exitPrepare or exceptionPrepare has an
    // entry to pop and nested prepare calls each pair with their own SQL.
    getThreadContext().prepareSqlStack.push(sql);
  }

  public void exitPrepare(Object statement, Class klass) {
    JdbcContext jdbcContext = getActiveContext();
    boolean inProgress = jdbcContext != null;
    if (!inProgress) {
      jdbcContext = getThreadContext();
    }
    // An empty stack throws IndexOutOfBoundsException, which is ignored.
    try {
      // The SQL is popped regardless of recording to keep the stack balanced, but is stored only
      // when recording.
      String creationSql = (String) jdbcContext.prepareSqlStack.pop();
      if (inProgress) {
        this.creationTexts.put(statement, creationSql);
      }
    } catch (IndexOutOfBoundsException e) {
    }
  }

  public void exceptionPrepare(Throwable x, Class klass) {
    try {
      // This pops the SQL pushed by the failed prepare call; an empty stack is ignored.
      getThreadContext().prepareSqlStack.pop();
    } catch (IndexOutOfBoundsException e) {
    }
  }

  @Override
  public ProbeMetaData getMetaData() {
    MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true).controlObjectView(true);
    md.openTypeName("Connection opened").closeTypeName("Connection closed");
    // The names appear in the same order as STATEMENT_KIND, PREPARED_KIND and BATCH_KIND (0, 1,
    // 2).
    md.customTypeNames(new String[]{"Statement execution", "Prepared statement execution", "Batch execution"});
    md.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 1.0f, "es", true);
    md.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);
    md.addOpenControlObjectTelemetry("Recorded Open Connections", "oc");
    return md;
  }

  private void startRecording(String text, Object statement, int kind) {
    String payloadText;
    JdbcContext jdbcContext = getActiveContext();
    if (jdbcContext != null) {
      // only the outermost call of nested JDBC calls creates the payload event
      if (jdbcContext.nestingDepth == 0) {
        // Only ad-hoc statement SQL passes through prepareSqlText. Prepared text comes from
        // creationTexts, and batch text starts empty.
        if (kind == STATEMENT_KIND) {
          payloadText = prepareSqlText(text);
        } else {
          payloadText = text;
        }
        CountingPayloadInfo event = createEvent(payloadText, jdbcContext);
        super.contextImpl.push(event);
      } else if (kind == PREPARED_KIND && !UNRECORDED_TEXT.equals(text) && jdbcContext.payloadInfo != null && UNRECORDED_TEXT.equals(jdbcContext.payloadInfo.getDescription())) {
        jdbcContext.payloadInfo.setDescription(super.contextImpl, text);
      }
      // Only the outermost statement is kept for completion, while every nesting level overwrites
      // the connection. Failures of getConnection are ignored.
      if (statement != null && contextImpl.implementsInterface(statement.getClass(), "java.sql.Statement")) {
        if (jdbcContext.nestingDepth == 0) {
          jdbcContext.statement = statement;
        }
        try {
          Object connection = invoke(statement, "java.sql.Statement", "getConnection");
          jdbcContext.connection = connection;
          onConnection(kind, jdbcContext, connection);
        } catch (Throwable th) {
        }
      }
      // The depth is incremented only when recording; the exit paths compare it against 1 to
      // detect the outermost call.
      jdbcContext.nestingDepth++;
    }
  }

  /**
   * Checks run in this order: disabled capture gives a generic description, parsing support
   * returns the raw SQL, and otherwise literals are masked. If masking throws, the error is
   * reported and the generic description is returned.
   */
  private String prepareSqlText(String sql) {
    if (!this.captureSql) {
      return describeUnprepared(sql);
    }
    if (supportsSqlParsing()) {
      return sql;
    }
    try {
      return LiteralMasker.maskLiterals(sql, isParsingEnabled());
    } catch (Throwable e) {
      ProbeDebug.report(e);
      return describeUnprepared(sql);
    }
  }

  private String describeUnprepared(String sql) {
    // Example: "  SELECT * FROM t" becomes "unprepared select statement". Text starting with none
    // of the four verbs gets the plain label.
    String lowerCase = sql.trim().toLowerCase();
    if (lowerCase.startsWith("select")) {
      return "unprepared select statement";
    }
    if (lowerCase.startsWith("update")) {
      return "unprepared update statement";
    }
    if (lowerCase.startsWith("insert")) {
      return "unprepared insert statement";
    }
    if (lowerCase.startsWith("delete")) {
      return "unprepared delete statement";
    }
    return "unprepared statement";
  }

  protected JdbcContext getThreadContext() {
    return (JdbcContext) this.stateHolder.get();
  }

  /**
   * This is the normal exit for every kind. At depth 1 with an event, it stops the timer. While
   * still recording, it also resolves the connection, finalizes batch descriptions and calls
   * onExecutionComplete. It then passes the event to the JpaProbe recorder, if one is set, and to
   * recordEvent, even when recording stopped (conn is then null).
   */
  private void completeExecution(int kind) {
    CountingPayloadInfo countingPayloadInfo;
    JdbcContext jdbcContext = getActiveContext();
    boolean active = jdbcContext != null;
    if (!active) {
      jdbcContext = getThreadContext();
    }
    try {
      countingPayloadInfo = jdbcContext.payloadInfo;
      Object stmt = jdbcContext.statement;
      if (jdbcContext.nestingDepth == 1) {
        if (countingPayloadInfo != null) {
          countingPayloadInfo.calculateTime(super.contextImpl);
          BatchState batchState = null;
          Object conn = null;
          if (active) {
            conn = resolveConnection(jdbcContext, stmt);
            if (kind == BATCH_KIND && stmt != null) {
              // Removing the state consumes it, so the next batch on this statement starts fresh.
              batchState = (BatchState) jdbcContext.batchStates.remove(stmt);
              if (batchState != null) {
                // A null description means only prepared-style addBatch calls were made, so the
                // prepare SQL is used and the count is the number of queued rows.
                if (batchState.getDescription() == null) {
                  countingPayloadInfo.setDescription(super.contextImpl, getRecordedCreationText(stmt));
                  countingPayloadInfo.setCount(batchState.getCount());
                } else if (!this.captureSql || !supportsSqlParsing()) {
                  countingPayloadInfo.setDescription(super.contextImpl, "unprepared batched execution");
                  countingPayloadInfo.setCount(batchState.getCount());
                } else {
                  // Otherwise the joined SQL, such as "a; b", forms one description, so the count
                  // is set to 1.
                  countingPayloadInfo.setDescription(super.contextImpl, batchState.getDescription());
                  countingPayloadInfo.setCount(1);
                }
              }
            }
            onExecutionComplete(kind, jdbcContext, countingPayloadInfo, stmt, conn, batchState);
          }
          if (this.recorder != null) {
            this.recorder.recordPayload(countingPayloadInfo, kind);
          }
          recordEvent(jdbcContext, countingPayloadInfo, conn);
        } else if (active) {
          onEnd(jdbcContext);
        }
      }
    } finally {
      jdbcContext.exit(this);
    }
  }

  protected void onExecutionComplete(int kind, JdbcContext jdbcContext, CountingPayloadInfo countingPayloadInfo, Object statement, Object conn, BatchState batchState) {
  }

  /**
   * Prefers the connection captured at start and asks the statement otherwise; a failure yields
   * null.
   */
  protected static Object resolveConnection(JdbcContext jdbcContext, Object statement) {
    Object connection = jdbcContext.connection;
    if (connection == null && statement != null) {
      try {
        connection = invoke(statement, "java.sql.Statement", "getConnection");
      } catch (Throwable e) {
      }
    }
    return connection;
  }

  private static BatchState getBatchState(JdbcContext jdbcContext, Object statement) {
    BatchState batchState = (BatchState) jdbcContext.batchStates.get(statement);
    if (batchState == null) {
      batchState = new BatchState();
      jdbcContext.batchStates.put(statement, batchState);
    }
    return batchState;
  }

  /**
   * Statements prepared while not recording, or never seen, get the placeholder text.
   */
  private String getRecordedCreationText(Object statement) {
    String text = (String) this.creationTexts.get(statement);
    if (text == null) {
      text = UNRECORDED_TEXT;
    }
    return text;
  }

  public void setCaptureSql(boolean captureSql) {
    this.captureSql = captureSql;
  }

  @Override
  public String getUnrecordedCreationText(Object statement) {
    // For a connection this returns its JDBC URL from the metadata; otherwise it falls back to
    // toString and then to a fixed text if both fail.
    if (statement != null && contextImpl.implementsInterface(statement.getClass(), "java.sql.Connection")) {
      try {
        return (String) invoke(invoke(statement, "java.sql.Connection", "getMetaData"), "java.sql.DatabaseMetaData", "getURL");
      } catch (Throwable e) {
      }
    }
    if (statement != null) {
      try {
        return statement.toString();
      } catch (Throwable e) {
      }
    }
    return "<no connection info available>";
  }

  // java.sql is defined to the platform loader, which the boot loader that loads this class cannot see
  private static Object invoke(Object target, String type, String method) throws Exception {
    // Reflection exceptions propagate to the callers, and every caller catches Throwable and falls
    // back.
    return Class.forName(type, false, ClassLoader.getPlatformClassLoader()).getMethod(method).invoke(target);
  }

  private static final StringBuilder EMPTY_BUILDER = new StringBuilder();

  /**
   * Example: the map {1=a, 2=5} appended to an empty builder gives " [1: a; 2: 5]". A null map
   * returns the given builder, or the shared empty builder when that is null too.
   */
  protected static StringBuilder appendParameters(SortedMap sortedMap, StringBuilder sb) {
    if (sortedMap == null) {
      return sb == null ? EMPTY_BUILDER : sb;
    }
    if (sb == null) {
      sb = new StringBuilder();
    }
    sb.append(" [");
    Iterator i = sortedMap.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      sb.append(entry.getKey()).append(": ").append(entry.getValue());
      if (i.hasNext()) {
        sb.append("; ");
      }
    }
    sb.append("]");
    return sb;
  }

  /**
   * Used only when supportsSqlParsing is false, to tell LiteralMasker whether to parse.
   */
  protected boolean isParsingEnabled() {
    return true;
  }

  /**
   * Because this defaults to true, ad-hoc SQL is recorded unmasked and SQL batches keep their
   * joined text unless a subclass overrides it.
   */
  protected boolean supportsSqlParsing() {
    return true;
  }
}
