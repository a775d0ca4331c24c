package com.zendeno.agent.probe.builtin;

class StateLocal extends ThreadLocal {

  final StatementProbe testcaseStatementProbe;

  StateLocal(StatementProbe statementProbe) {
    this.testcaseStatementProbe = statementProbe;
  }

  protected JdbcContext newState() {
    return new JdbcContext(this.testcaseStatementProbe);
  }

  @Override
  protected Object initialValue() {
    return newState();
  }
}
