/*
 * Runs every test of a suite against a database and turns each outcome into a TestResult. For each
 * test it opens or reuses a connection, builds the query from a file, a stored query or an inline
 * string, then runs warmups and timed runs. Every run must return the same result count and, when
 * a result file is set, the same results. The average time is checked against the expected time,
 * or, when create options are set, the measured time, count or result file are recorded on the
 * test instead. Checks fail by throwing TestFailedException, which run catches and records.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.PathsAsTupleQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.test.TestCreator.CreateOption;
import com.drasator.stark.BNode;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;
import com.drasator.stark.query.impl.SelectQueryResultImpl;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.QueryResultWriters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.LinkedHashMultiset;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multiset;
import shadow.com.google.common.google.common.collect.Multiset.Entry;

@SuppressWarnings("deprecation")
public class TestRunner {
	/**
	 * Sentinel returned by runQuery for updates; checkCorrectness recognises it by equality and
	 * counts zero results for it.
	 */
	private static Object UPDATE_RESULT = new Object();

	private final ConnectionConfiguration connConfig;
	/**
	 * Test whose server, database and reasoning flag the current connection was opened with;
	 * connect compares each next test against it to decide whether to reconnect.
	 */
	private Test config;
	private Connection conn;

	/**
	 * Empty means the runner checks tests. With any option, runTest records the chosen values on
	 * the test instead of checking timing, and RESULT makes checkCorrectness write result files
	 * for tests that have none.
	 */
	Set<CreateOption> createOptions = EnumSet.noneOf(CreateOption.class);

	private boolean showPlans = false;

	private boolean stopOnFirstFailure = false;

	/**
	 * If true {@link UpdateQuery} will be run only once.
	 */
	private boolean runUpdateQueriesOnce = true;

    private boolean showStackTraces = true;

	public TestRunner(ConnectionConfiguration config) {
		connConfig = config;
	}

	/**
	 * Runs the suite's tests in traversal order, printing start and finish lines, and returns one
	 * result per test reached; with stopOnFirstFailure the list ends at the first failing test.
	 */
	public List<TestResult> run(TestSuite suite) {

		List<TestResult> results = Lists.newArrayList();
		final int count = suite.count();
		// Held in a MutableInt because the lambda cannot reassign a local counter; it gives the
		// 1-based position printed with the total.
		final MutableInt progress = new MutableInt(0);

		try {
			suite.test(test -> {
				final int i = progress.incrementAndGet();
				System.out.printf("START TEST (%d of %d): %s%n", i, count, test.name());
				String msg = "";
				TestResultType result;
				try {
					// A test with neither warmups nor runs is reported IGNORED without connecting
					// or building its query.
					if (test.isIgnored() || (test.warmups() == 0 && test.runs() == 0)) {
						result = TestResultType.IGNORED;						
					}
					else {
						runTest(test);
						result = TestResultType.PASSED;
					}
				}
				catch (Throwable e) {
					// The root cause's toString, which includes its class name, becomes the
					// reported message.
					msg = Throwables.getRootCause(e).toString();
					// Checks throw TestFailedException carrying the exact result type; any other
					// throwable counts as FAILED_ERROR.
					if (e instanceof TestFailedException) {
						result = ((TestFailedException) e).getResult();
					}
					else {
						result = TestResultType.FAILED_ERROR;
                        if (showStackTraces) {
						    e.printStackTrace(System.out);
                        }
					}
				}
				// msg stays empty for passed and ignored tests.
				results.add(new TestResult(test, result, msg));
				System.out.printf("%n%s%nFINISH TEST (%d of %d) %s - %s%n-----%n%n",
				                  msg, i, count, test.name(), result);
				if (result.isFailure() && stopOnFirstFailure) {
					// Thrown out of the consumer to abort the suite traversal; being unchecked it
					// can leave the lambda, and the catch below returns the results collected so
					// far.
					throw new StopOnFirstFailure();
				}
			});
		} catch (StopOnFirstFailure failure) {
			// ignored
		}
		return results;
	}

	@SuppressWarnings("deprecation")
    private void runTest(Test test) throws Exception {
		// Connect first because building the query may read a stored query through the connection,
		// and every query is created on it.
		connect(test);
		Query<?> query = createQuery(test);
		if (showPlans) {
			System.out.printf("Plan:%n%s%n", query.explain());
		}
		// Collects elapsed times of the timed runs only, so warmups stay out of the average.
		LongSummaryStatistics stats = new LongSummaryStatistics();
		
		// -1 means unknown: the first run sets it and every later run, warmups included, must
		// match it.
		int resultCount = test.resultCount();

        // An update changes the data, so by default it gets no warmups and exactly one run.
        int warmups = query instanceof UpdateQuery && runUpdateQueriesOnce ? 0 : test.warmups();
        int runs = query instanceof UpdateQuery && runUpdateQueriesOnce ? 1 : test.runs();

		// Iterations go from -warmups up to runs with zero skipped: warmups 2 and runs 3 give -2,
		// -1, 1, 2, 3, so negative values are warmups and positive ones timed runs.
		for (int iter = -warmups; iter <= runs; iter++) {
			// skip zero run
			if (iter == 0) {
				iter++;
			}
			boolean warmup = iter < 0;
			System.out.printf("%s: %d ", warmup ? "WARMUP" : "RUN", iter);
			long startTime = System.currentTimeMillis();
			// Only runQuery is timed; checkCorrectness runs after the clock stops.
			Object queryResult = runQuery(query);
			long elapsedTime = System.currentTimeMillis() - startTime;
			int count = checkCorrectness(test, queryResult);
			System.out.printf("Results: %d Time: %dms%n", count, elapsedTime);
			if (resultCount == -1) {
				resultCount = count;
			}
			else if (resultCount != count) {
				// Example: a first run with 10 rows and a later run with 9 gives Query Results
				// Expected : 10 Actual: 9.
				throw new TestFailedException(TestResultType.FAILED_CORRECTNESS,
						                      formatErrorMessage("Query Results", resultCount, count));
			}
			if (!warmup) {
				stats.accept(elapsedTime);
			}
		}
		// In record mode timing is not checked; the truncated average of the timed runs becomes
		// the expected time and the settled count the result count.
		if (!createOptions.isEmpty()) {
			if (createOptions.contains(CreateOption.EXPECTED_TIME)) {
				test.setExpectedTime((long) stats.getAverage());
			}
			if (createOptions.contains(CreateOption.RESULT_COUNT)) {
				test.setResultCount(resultCount);
			}
		}
		else if (test.expectedTime() != -1) {
			// Slowdown is the truncated percentage by which the average exceeds the expected time:
			// expected 200ms and average 250ms give 25, which fails a threshold of 20; a faster
			// average gives a negative value.
			int threshold = test.failureThreshold();
			int slowdown = (int) (100*(stats.getAverage()-test.expectedTime())/test.expectedTime());
			if (slowdown > threshold) {
				throw new TestFailedException(TestResultType.FAILED_TIMING,
						                      formatErrorMessage("Query Time", test.expectedTime(), (long)stats.getAverage())
						                      + String.format(" (Slowdown: %d%%)", slowdown));
			}
		}
	}


	/**
	 * Reuses the open connection while server, database and reasoning flag match the last
	 * connected test; otherwise it checks server and database are set and connects, passing the
	 * reasoning flag to schema.
	 */
	private void connect(Test test) throws Exception {
		if (config == null
				|| !Objects.equals(config.server(), test.server())
				|| !Objects.equals(config.db(), test.db())
				|| !Objects.equals(config.isReasoning(), test.isReasoning())) {
			config = test;
			if (config.server() == null) {			
				throw new TestFailedException(TestResultType.FAILED_ERROR, "No server specified");
			}
			if (config.db() == null) {
				throw new TestFailedException(TestResultType.FAILED_ERROR, "No database specified");
			}
			System.out.printf("Connecting to %s/%s%n", config.server(), config.db());
			conn = connConfig.database(config.db())
			                 .server(config.server())
			                 .schema(config.isReasoning())
			                 .connect();
		}
	}

	/**
	 * Relative test files resolve against the suite directory; a test outside a suite uses the
	 * path as given.
	 */
	private Path resolveFile(Test test, String file) {
		return test.suite() != null
				   ? test.suite().dir().resolve(file) 
				   : Paths.get(file);
	}

	@SuppressWarnings("deprecation")
    private Query<?> createQuery(Test test) throws IOException {
		// Source precedence: a query file wins over a stored query, which wins over the inline
		// string.
		String query = test.queryString();
		if (test.queryFile() != null) {
			Path queryFile = resolveFile(test, test.queryFile());
			query = Files2.toString(queryFile);
		}
		else if (test.queryStored() != null) {
			// Any exception while fetching the stored query becomes FAILED_ERROR, with the message
			// telling an invalid name apart from one that was not found.
			try {
                query = conn.admin().getStoredQueries().get(test.queryStored())
                            .getQuery();
            } catch (Exception e) {
                if (!StoredQuery.isValidName(test.queryStored())) {
					throw new TestFailedException(TestResultType.FAILED_ERROR, "Invalid stored query: " + test.queryStored()); 
                }
                throw new TestFailedException(TestResultType.FAILED_ERROR, "Stored query not found: " + test.queryStored());
			}
		}
		// The query text decides the Query subtype, which then steers both runQuery and
		// checkCorrectness.
		QueryType type = SPARQLUtil.getType(query);
        switch (type) {
		case SELECT:
			return conn.select(query);
		case PATH:
			return conn.paths(query);
		case GRAPH:
			return conn.graph(query);
		case ASK:
			return conn.ask(query);
		case UPDATE:
			return conn.update(query);
		case PLAN:
		    return conn.selectPlan(query);
		default:
			throw new IllegalArgumentException("Unrecognized queryFile type: " + type);
		}
	}

	/**
	 * Executes once and returns a value checkCorrectness can inspect after try-with-resources has
	 * closed the server result: a SelectQueryResultImpl for select and path queries, the graph
	 * from toGraph for graph queries, the Boolean for ask and the sentinel for updates.
	 */
	private Object runQuery(Query<?> query) throws Exception {
		if (query instanceof SelectQuery) {
			try (SelectQueryResult queryResult = ((SelectQuery) query).execute()) {
				return new SelectQueryResultImpl(queryResult);
			}
		}
		else if (query instanceof GraphQuery) {
			try (GraphQueryResult gqr = ((GraphQuery) query).execute()) {
				return gqr.toGraph();
			}
		}
		else if (query instanceof PathQuery) {
			try (PathQueryResult queryResult = ((PathQuery) query).execute()) {
				// Paths are presented as tuples so they go through the same select comparison and
				// result files.
				return new SelectQueryResultImpl(new PathsAsTupleQueryResult(queryResult));
			}
		}
		else if (query instanceof BooleanQuery) {
			return ((BooleanQuery) query).execute();
		}
		else if (query instanceof UpdateQuery) {
			((UpdateQuery) query).execute();
			return UPDATE_RESULT;
		}
		throw new TestFailedException(TestResultType.FAILED_ERROR, "Unexpected query type: " + query.getClass());
	}
	
	@SuppressWarnings("unchecked")
	private int checkCorrectness(Test test, Object result) throws Exception {
		int resultCount;
		if (result instanceof SelectQueryResult) {
			SelectQueryResultImpl queryResult = new SelectQueryResultImpl((SelectQueryResult) result);
			resultCount = queryResult.size();
			if (test.resultFile() != null) {				
				// The expected file is read again on every run, so each run is compared on its
				// own.
				SelectQueryResultImpl expectedResult = (SelectQueryResultImpl) QueryResultParsers.readSelect(resolveFile(test, test.resultFile()));
				compareTupleQueryResults(test.name(), test.isResultOrdered(), queryResult, expectedResult);
			}
			else if (createOptions.contains(CreateOption.RESULT)) {
				Path file = setAndResolveResultFile(test, QueryResultFormats.XML.defaultExtension());
				QueryResultWriters.write(queryResult, file, QueryResultFormats.XML);
			}
		}
		else if (result instanceof Set) {
			Set<Statement> queryResult = (Set<Statement>) result;
			resultCount = queryResult.size();
			if (test.resultFile() != null) {
				Set<Statement> expectedResult = RDFParsers.read(resolveFile(test, test.resultFile()));
				compareGraphs(test.name(), queryResult, expectedResult);
			}
			else if (createOptions.contains(CreateOption.RESULT)) {
				Path file = setAndResolveResultFile(test, RDFFormats.NQUADS.defaultExtension());
				try (OutputStream out = Files.newOutputStream(file)) {
					RDFWriters.write(out, RDFFormats.NQUADS, queryResult);	
				}				
			}
		}
		else if (result instanceof Boolean) {
			boolean queryResult = (Boolean) result;
			// Counts true as 1 and false as 0 so a boolean fits the count check and the error
			// format.
			resultCount = (boolean) result ? 1 : 0;
			if (test.resultFile() != null) {
				boolean expectedResult = readBooleanQueryResult(resolveFile(test, test.resultFile()));
				if (expectedResult != queryResult) {
					throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, 
							                      formatErrorMessage("Query Result", expectedResult ? 1 : 0, resultCount ));
				}
			}
			else if (createOptions.contains(CreateOption.RESULT)) {
				Path file = setAndResolveResultFile(test, QueryResultFormats.XML_BOOLEAN.defaultExtension());
				QueryResultWriters.write(new BooleanQueryResultImpl(queryResult), file, QueryResultFormats.XML_BOOLEAN);
			}

		}
		else if (result.equals(UPDATE_RESULT)) {
			// do nothing, graph already modified by update
			resultCount = 0;
		}
		else {
			throw new TestFailedException(TestResultType.FAILED_ERROR, "Unexpected query type: " + result.getClass());
		}
		return resultCount;
	}
	
	private static String formatErrorMessage(String msg, long expected, long actual) {
		return String.format("%s Expected : %d Actual: %d", msg, expected, actual);
	}
	
	/**
	 * Derives the result file name from the query file, or from the test name when there is no
	 * query file, and stores it in the test before resolving it. dir/q1.rq becomes
	 * dir/q1_results. followed by ext.
	 */
	private Path setAndResolveResultFile(Test test, String ext) {
		String base = test.queryFile() != null ? FilenameUtils.removeExtension(test.queryFile()) : test.name();
		test.setResultFile(base + "_results." + ext);
		return resolveFile(test, test.resultFile());
	}

	/**
	 * The format is picked from the file extension among boolean formats, or null when none
	 * matches, and handed to the parser.
	 */
	public static boolean readBooleanQueryResult(Path file) throws IOException {
		QueryResultFormat format = QueryResultFormats.booleanFormats().forFile(file).orElse(null);
		try (InputStream in = Files.newInputStream(file)) {
			return QueryResultParsers.readBoolean(in, format);
		}
	}


	public static void compareTupleQueryResults(String name, boolean ordered, SelectQueryResultImpl actual, SelectQueryResultImpl expected) {
		// Compares by position: expected row 3 against the third actual row, with a missing actual
		// row standing in as null.
		if (ordered) {
			int index = 0;
			while (expected.hasNext()) {
				index++;
				final BindingSet expectedBindings = expected.next();
				final BindingSet actualBindings = actual.hasNext() ? actual.next() : null;
				final boolean resultsCorrect = Objects.equals(actualBindings, expectedBindings);
				if (!resultsCorrect) {
					throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, 
							formatErrorMessage("Query Result", expected.size(), actual.size()) 
							+ "\nBinding " + index + " Expected: " + expectedBindings + " Actual: " + actualBindings);
				}
			}
		}
		else {
			// Multisets ignore order but count duplicates: expected {x=a} twice against actual
			// {x=a} once is unequal.
			final Multiset<Map<String, Value>> actualBindings = convertQueryResult(actual);
			final Multiset<Map<String, Value>> expectedBindings = convertQueryResult(expected);
			final boolean resultsCorrect = Objects.equals(actualBindings, expectedBindings);
			if (!resultsCorrect) {
				throw new TestFailedException(TestResultType.FAILED_CORRECTNESS,
						                      renderErrorMessage(name, ordered, actualBindings, expectedBindings));
			}
		}
	}
	
	/**
	 * Turns each binding set into a map of binding name to value and gathers them in a
	 * LinkedHashMultiset, so equal rows are counted and first-seen order is kept for error
	 * messages.
	 */
	public static LinkedHashMultiset<Map<String, Value>> convertQueryResult(SelectQueryResult queryResult) {
		return queryResult.stream()
		                  .map(b -> b.stream()
		                                                 .collect(Collectors.toMap(Binding::name,
		                                                 		                  Binding::value)))
		                  .collect(Collectors.toCollection(LinkedHashMultiset::create));
	}


	/**
	 * Builds the mismatch text: a size line, then each expected row found fewer times in the
	 * actual result and, in the unordered branch, each actual row absent from expected. Example:
	 * expected r1 twice, actual r1 and r2 gives Expected: 2 Actual: 1 r1 and Expected: 0 Actual: 1
	 * r2.
	 */
	private static String renderErrorMessage(String name, boolean ordered,
	                                         Multiset<Map<String, Value>> actual,
	                                         Multiset<Map<String, Value>> expected) {
		// If any expected value is a blank node, the text is only a notice that blank nodes are
		// unsupported, with no differences listed.
		boolean bnodesExist = expected.stream().map(Map::values)
		                              .flatMap(Collection::stream)
		                              .anyMatch(BNode.class::isInstance);
		if (bnodesExist) {
			return "Test " + name + ": Bnodes in expected query results not supported";
		}
		StringBuilder aMessage = new StringBuilder(128);
		aMessage.append(formatErrorMessage("Query Result", expected.size(), actual.size()));
		aMessage.append("\n");
		aMessage.append("Differences in bindings: \n");
		if (ordered) {
			actual.entrySet().iterator();
			for (Entry<Map<String, Value>> e : expected.entrySet()) {
				int expectedCount = e.getCount();
				int actualCount = actual.count(e.getElement());
				if (actualCount < expectedCount) {
					aMessage.append("Expected: " + expectedCount
							+ " Actual: " + actualCount
							+ " " + e.getElement() + "\n");
				}
			}
		}
		else {
			for (Entry<Map<String, Value>> e : expected.entrySet()) {
				int expectedCount = e.getCount();
				int actualCount = actual.count(e.getElement());
				if (actualCount < expectedCount) {
					aMessage.append("Expected: " + expectedCount
							+ " Actual: " + actualCount
							+ " " + e.getElement() + "\n");
				}
			}
			// Actual rows that appear in expected, even more often than expected, are not listed
			// here; only rows expected zero times are.
			for (Entry<Map<String, Value>> e : actual.entrySet()) {
				int actualCount = e.getCount();
				int expectedCount = expected.count(e.getElement());
				if (expectedCount == 0) {
					aMessage.append("Expected: " + expectedCount
							+ " Actual: " + actualCount
							+ " " + e.getElement() + "\n");
				}
			}
		}
		return aMessage.toString();
	}

	/**
	 * Returns silently on set equality; otherwise fails with the size line followed by missing and
	 * unexpected statements written as Turtle.
	 */
	public static void compareGraphs(String name, Set<Statement> actual, Set<Statement> expected) {
		if (!expected.equals(actual)) {
			// Only the objects of expected statements are scanned; a blank node there makes the
			// failure FAILED_ERROR with a notice instead of the diff.
			boolean bnodesExist = expected.stream().map(Statement::object)
			                              .anyMatch(BNode.class::isInstance);
			if (bnodesExist) {
				throw new TestFailedException(TestResultType.FAILED_ERROR,
						                      "Test " + name + ": Bnodes in expected query results not supported");
			}
			StringBuilder aMessage = new StringBuilder();
			aMessage.append(formatErrorMessage("Query Result", expected.size(), actual.size()));
			aMessage.append("\n");
			ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
			RDFWriter writer = RDFWriters.to(aBytes, RDFFormats.TURTLE).get();
			writer.start();
			// Statements in expected but not in actual go under this comment, then those only in
			// actual under the next.
			writer.comment("Missing triple(s): \n");
			for (Statement stmt : expected) {
				if (!actual.contains(stmt)) {
					writer.handle(stmt);
				}
			}
			writer.comment("=============");
			writer.comment("Unexpected triple(s): \n");
			for (Statement stmt : actual) {
				if (!expected.contains(stmt)) {
					writer.handle(stmt);
				}
			}
			aMessage.append(new String(aBytes.toByteArray(), Charsets.UTF_8));			
			throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, aMessage.toString());			
		}
	}
		
	public boolean isShowPlans() {
		return showPlans;
	}

	public void setShowPlans(boolean showPlans) {
		this.showPlans = showPlans;
	}

	public boolean isStopOnFirstFailure() {
		return stopOnFirstFailure;
	}

	public void setStopOnFirstFailure(boolean stopOnFirstFailure) {
		this.stopOnFirstFailure = stopOnFirstFailure;
	}

	public boolean isRunUpdateQueriesOnce() {
		return runUpdateQueriesOnce;
	}

	public void setRunUpdateQueriesOnce(boolean runUpdateQueriesOnce) {
		this.runUpdateQueriesOnce = runUpdateQueriesOnce;
	}

	/**
	 * Unchecked marker used only to leave suite.test early from inside the consumer in run.
	 */
	private static class StopOnFirstFailure extends RuntimeException {}

    public boolean isShowStackTraces() {
        return showStackTraces;
    }

    public void setShowStackTraces(boolean showStackTraces) {
        this.showStackTraces = showStackTraces;
    }
}
