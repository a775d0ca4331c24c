package com.zendeno.agent.util.data;

/**
 * Timer of a JDBC connection or statement call (JdbcContext).
 */
public class CallTimer {
}
