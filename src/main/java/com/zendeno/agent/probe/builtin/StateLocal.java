package com.zendeno.agent.probe.builtin;

class StateLocal extends ThreadLocal {

  final StatementProbe statementProbe;

  StateLocal(StatementProbe statementProbe) {
    this.statementProbe = statementProbe;
  }

  protected JdbcContext newState() {
    return new JdbcContext(this.statementProbe);
  }

  @Override
  protected Object initialValue() {
    return newState();
  }
}
