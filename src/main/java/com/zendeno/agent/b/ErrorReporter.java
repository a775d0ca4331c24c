package com.zendeno.agent.b;

/**
 * Reports errors met while reading values.
 */
public class ErrorReporter {
	private static final ErrorReporter INSTANCE = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return INSTANCE;
	}

	public void report(Throwable t) {
		t.printStackTrace();
	}

	private ErrorReporter() {
	}
}
