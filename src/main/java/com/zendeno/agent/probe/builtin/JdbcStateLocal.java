/*
 * Gives each thread its own JdbcContext, created on first use, all sharing one StatementProbe.
 */
package com.zendeno.agent.probe.builtin;

class JdbcStateLocal extends ThreadLocal {

  final StatementProbe statementProbe;

  JdbcStateLocal(StatementProbe statementProbe) {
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
