/*
 * Constants of the test-definition vocabulary, all built from one namespace string, so each term
 * is NS followed by its local name. The class only holds constants and cannot be instantiated.
 */
package com.selrobex.drasator.api.test;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The vocabulary of test definitions. Test files use it as their default namespace, so a test reads, for example,
 * {@code :q1 a :Test ; :database "db" ; :queryFile "q1.rq" ; :resultCount 10 .}
 */
public final class TestVocab {

	/**
	 * Every IRI below is this prefix plus a local name: for example, NS with "Test" gives
	 * tag:drasator:api:test:Test.
	 */
	public static final String NS = "tag:drasator:api:test:";

	/**
	 * The class of tests
	 */
	public static final IRI TEST = Values.iri(NS, "Test");

	/**
	 * The subject whose properties are the defaults of the tests of a suite
	 */
	public static final IRI DEFAULTS = Values.iri(NS, "defaults");

	/**
	 * Includes the suite of another file, resolved against the directory of the including one
	 */
	public static final IRI INCLUDE = Values.iri(NS, "include");

	/**
	 * The properties from here on are the keys a test or the defaults subject can carry, such as
	 * the database, query source, expected results and timing.
	 */
	public static final IRI SERVER = Values.iri(NS, "server");

	public static final IRI DATABASE = Values.iri(NS, "database");

	/**
	 * true for the default reasoning schema, false for none, or the name of a schema
	 */
	public static final IRI REASONING = Values.iri(NS, "reasoning");

	public static final IRI WARMUPS = Values.iri(NS, "warmups");

	public static final IRI RUNS = Values.iri(NS, "runs");

	public static final IRI QUERY_FILE = Values.iri(NS, "queryFile");

	public static final IRI QUERY_STRING = Values.iri(NS, "queryString");

	public static final IRI QUERY_STORED = Values.iri(NS, "queryStored");

	/**
	 * The result properties give the expected results of a test: a result file, a result count, or
	 * whether order matters.
	 */
	public static final IRI RESULT_FILE = Values.iri(NS, "resultFile");

	public static final IRI RESULT_COUNT = Values.iri(NS, "resultCount");

	public static final IRI RESULT_ORDERED = Values.iri(NS, "resultOrdered");

	public static final IRI EXPECTED_TIME = Values.iri(NS, "expectedTime");

	public static final IRI FAILURE_THRESHOLD = Values.iri(NS, "failureThreshold");

	public static final IRI IGNORE = Values.iri(NS, "ignore");

	/**
	 * Throws even when reached through reflection, so no instance ever exists.
	 */
	private TestVocab() {
		throw new AssertionError();
	}
}
