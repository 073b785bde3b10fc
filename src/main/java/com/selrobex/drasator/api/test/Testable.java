/*
 * The shared shape of single tests and suites, so a suite can hold either. Running always goes
 * through test, which hands concrete Test objects to a consumer.
 */
package com.selrobex.drasator.api.test;

import java.util.function.Consumer;

/**
 * A test or a suite of tests.
 */
public interface Testable {

	/**
	 * The name shown for the test or suite.
	 */
	String name();

	/**
	 * Hand each test to the consumer: the test itself, or every test of the suite in order
	 */
	void test(Consumer<Test> theTester);

	/**
	 * A description indented by the given prefix, with the contents of suites on the lines below
	 */
	String toString(String theIndent);
}
