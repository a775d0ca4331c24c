package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jpa.JpaProbe;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.base.maps.MapBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// the JDBC probe: statements, prepared statements and batches of StatementProbe, their parameters and the connections
public class JdbcProbe extends StatementProbe {

  private static final String DRIVER_TYPE = "java/sql/Driver";
  private static final String DATA_SOURCE_TYPE = "javax/sql/DataSource";

  // prepared statement -> SortedMap of parameter index -> value, while parameters are recorded
  private final Map parameters = new MapBuilder().initialCapacity(16).weakKeys().makeMap();
  private boolean recordParameters;

  public JdbcProbe(JpaProbe jpaProbe) {
    super(jpaProbe);
  }

  public InterceptionMethod[] getInterceptionMethods() {
    int[] valueIndices = {0, 1};
    int[] indexOnly = {0};
    int setFuncs = 14400;
    int connectFuncs = 13376;
    List methods = new ArrayList(Arrays.asList(super.getInterceptionMethods()));
    methods.addAll(Arrays.asList(new InterceptionMethod[]{
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setInt", "(II)V", setFuncs).setLabel("setInt").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setLong", "(IJ)V", setFuncs).setLabel("setLong").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setShort", "(IS)V", setFuncs).setLabel("setShort").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setByte", "(IB)V", setFuncs).setLabel("setByte").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setFloat", "(IF)V", setFuncs).setLabel("setFloat").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setDouble", "(ID)V", setFuncs).setLabel("setDouble").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setBoolean", "(IZ)V", setFuncs).setLabel("setBoolean").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setString", "(ILjava/lang/String;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setBigDecimal", "(ILjava/math/BigDecimal;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setDate", "(ILjava/sql/Date;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setTime", "(ILjava/sql/Time;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setTimestamp", "(ILjava/sql/Timestamp;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setObject", "(ILjava/lang/Object;)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setObject", "(ILjava/lang/Object;I)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setObject", "(ILjava/lang/Object;II)V", setFuncs).setLabel("setObject").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setNull", "(II)V", setFuncs).setLabel("setNull").setEnterParameterIndices(indexOnly),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setNull", "(IILjava/lang/String;)V", setFuncs).setLabel("setNull").setEnterParameterIndices(indexOnly),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setAsciiStream", "(ILjava/io/InputStream;I)V", setFuncs).setLabel("setStream").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setBinaryStream", "(ILjava/io/InputStream;I)V", setFuncs).setLabel("setStream").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(PREPARED_STATEMENT_TYPE, "setCharacterStream", "(ILjava/io/Reader;I)V", setFuncs).setLabel("setStream").setEnterParameterIndices(valueIndices),
        new InterceptionDefinition(DRIVER_TYPE, "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", connectFuncs).setLabel("connect"),
        new InterceptionDefinition(DATA_SOURCE_TYPE, "getConnection", "()Ljava/sql/Connection;", connectFuncs).setLabel("getConnection"),
        new InterceptionDefinition(DATA_SOURCE_TYPE, "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", connectFuncs).setLabel("getConnection"),
        new InterceptionDefinition(CONNECTION_TYPE, "close", "()V", setFuncs).setLabel("close"),
    }));
    return (InterceptionMethod[]) methods.toArray(new InterceptionMethod[methods.size()]);
  }

  protected CountingPayloadInfo createEvent(String description, JdbcContext jdbcContext) {
    CountingPayloadInfo payloadInfo = new CountingPayloadInfo(contextImpl, description);
    ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
    jdbcContext.payloadInfo = payloadInfo;
    return payloadInfo;
  }

  // completeExecution calls this before recordEvent, with the kind of the execution
  protected void onExecutionComplete(int kind, JdbcContext jdbcContext, CountingPayloadInfo payloadInfo, Object statement, Object conn, BatchState batchState) {
    if (recordParameters) {
      StringBuilder parameterText = null;
      if (kind == 1) {
        parameterText = appendParameters(getBatchParameters(jdbcContext, statement, true), null);
      } else if (kind == 2 && batchState != null) {
        parameterText = batchState.getParameters();
      }
      if (parameterText != null && parameterText.length() > 0) {
        payloadInfo.setDescription(contextImpl, payloadInfo.getDescription() + parameterText);
      }
    }
    contextImpl.addEvent(contextImpl.customEvent(jdbcContext.threadManager, payloadInfo, kind, conn));
  }

  protected void recordEvent(JdbcContext jdbcContext, CountingPayloadInfo payloadInfo, Object conn) {
    contextImpl.addPayload(jdbcContext.threadManager, payloadInfo);
  }

  protected SortedMap getBatchParameters(JdbcContext jdbcContext, Object statement, boolean fullParameters) {
    return recordParameters ? (SortedMap) parameters.get(statement) : null;
  }

  public void enterSetParameter(Class clazz, Object statement, int parameterIndex, Object x) {
    if (recordParameters && contextImpl.isRecording()) {
      SortedMap statementParameters = (SortedMap) parameters.get(statement);
      if (statementParameters == null) {
        statementParameters = new TreeMap();
        parameters.put(statement, statementParameters);
      }
      statementParameters.put(Integer.valueOf(parameterIndex), x);
    }
  }

  public void enterSetStream(Class clazz, Object statement, int parameterIndex, Object stream) {
    enterSetParameter(clazz, statement, parameterIndex, "<stream>");
  }

  public void enterSetNull(Class clazz, Object statement, int parameterIndex) {
    enterSetParameter(clazz, statement, parameterIndex, null);
  }

  public void exitConnect(Object connection, Class clazz) {
    recordOpen(connection);
  }

  public void exitGetConnection(Object connection, Class clazz) {
    recordOpen(connection);
  }

  private void recordOpen(Object connection) {
    if (connection != null && contextImpl.isRecording()) {
      contextImpl.addEvent(contextImpl.createOpenEvent(getUnrecordedCreationText(connection), connection));
    }
  }

  public void enterClose(Class clazz, Object connection) {
    if (contextImpl.isRecording()) {
      ProbeEvent event = contextImpl.openEventForObject(getThreadContext().threadManager, connection);
      if (event.getControlObjectId() != 0) {
        contextImpl.addEvent(event);
      }
    }
  }

  public void setConfiguration(ProbeConfiguration config, ToggleState state, boolean reconfigure) {
    super.setConfiguration(config, state, reconfigure);
    if (config instanceof PreparedStatementOptions) {
      recordParameters = ((PreparedStatementOptions) config).getRecordParameters();
    }
  }
}
