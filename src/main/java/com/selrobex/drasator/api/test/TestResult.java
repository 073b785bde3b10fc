/*
 * Pairs a test with its outcome type and a message, and renders all three as one report line.
 */
package com.selrobex.drasator.api.test;

import shadow.com.google.common.google.common.base.Preconditions;

public class TestResult {

	private final Test test;
	private final TestResultType type;
	private final String msg;

	public TestResult(Test test, TestResultType type) {
		this(test, type, "");
		// Runs after delegation, so a failure type without a message throws
		// IllegalArgumentException.
		Preconditions.checkArgument(!type.isFailure(), "Test failure should have a message");
	}

	public TestResult(Test test, TestResultType type, String msg) {
		this.test = test;
		this.type = type;
		this.msg = msg;
	}

	public Test test() {
		return test;
	}

	public TestResultType type() {
		return type;
	}
	
	public String message() {
		return msg;
	}

	@Override
	public String toString() {
		return test.name() + ": " + type + " " + msg;
	}
}
