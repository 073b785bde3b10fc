package com.selrobex.drasator.plan.eval.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * SERVICE through the kernel's connection on a database: to another database, to a stored query, to a SPARQL
 * endpoint on this machine, and to the built-in services.
 */
public class ServicesTest {

	@TempDir
	static Path mHome;

	/**
	 * Stays null if start fails before the kernel is started, which stop checks for.
	 */
	private static TestKernel mKernel;

	private static HttpServer mEndpoint;

	/**
	 * The queries the endpoint received.
	 */
	private static final List<String> mReceived = new ArrayList<>();

	@BeforeAll
	public static void start() throws Exception {
		// The endpoint listens on loopback at a port the system picks; a backlog of 0 uses the
		// default.
		mEndpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /sparql has a handler; HttpServer answers 404 for any other path, which the SILENT
		// test relies on.
		mEndpoint.createContext("/sparql", ServicesTest::answer);
		mEndpoint.start();

		mKernel = TestKernel.start(mHome.toFile());
		final Kernel aKernel = mKernel.kernel();
		aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "here"));
		aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "other"));
		// Database "here" holds a knows chain a to b to c, a type, two language-tagged labels and
		// an RDF list of three members.
		update("here", "INSERT DATA { <urn:a> <urn:knows> <urn:b> . <urn:b> <urn:knows> <urn:c> . <urn:a> a <urn:Person> . " +
		               "<urn:a> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice\"@en, \"Alicia\"@es . <urn:a> <urn:likes> (<urn:x> <urn:y> <urn:z>) . }");
		// the statistics of the database, which no commit of so few triples updates
		mKernel.login().optimize("here", Metadata.create());
		// Database "other" gives ages to urn:a and urn:c only, so a join with the knows chain
		// keeps urn:a alone.
		update("other", "INSERT DATA { <urn:a> <urn:age> 31 . <urn:c> <urn:age> 42 . }");
		mKernel.login().getStoredQueries().add(ImmutableStoredQuery.builder().name("friends").database("here").creator("admin")
		                                                         .query("select ?person ?friend { ?person <urn:knows> ?friend }").build());
	}

	@AfterAll
	public static void stop() {
		if (mKernel != null) {
			mKernel.close();
		}
		mEndpoint.stop(0);
	}

	/**
	 * Each update runs in its own transaction on a fresh connection and is committed before it
	 * returns.
	 */
	private static void update(final String theDb, final String theUpdate) throws Exception {
		try (DatabaseConnection aConn = mKernel.login().getConnection(theDb, Options.empty())) {
			aConn.begin();
			aConn.update(theUpdate, null).execute();
			aConn.commit();
		}
	}

	/**
	 * The endpoint's answer, made from the request: each row of the query's VALUES block binds its variables to the
	 * IRIs given there and every other variable the query names to the literal "var of IRI"; a query without VALUES
	 * gets one row of literals "var".
	 */
	private static void answer(final com.sun.net.httpserver.HttpExchange theExchange) throws java.io.IOException {
		// A POST request carries the form in its body, and a GET request carries it in the raw
		// query string. Both are split on "&", and the last "query=" pair that is found wins.
		final String aForm = "POST".equals(theExchange.getRequestMethod())
		                     ? new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
		                     : theExchange.getRequestURI().getRawQuery();
		String aQuery = "";
		for (String aPair : aForm.split("&")) {
			if (aPair.startsWith("query=")) {
				aQuery = URLDecoder.decode(aPair.substring("query=".length()), StandardCharsets.UTF_8);
			}
		}
		// Handler threads add entries while the test thread reads them, so every access to the
		// list locks on it.
		synchronized (mReceived) {
			mReceived.add(aQuery);
		}

		// Variables are kept in the order they first appear, whether written with ? or $, and the
		// set removes duplicates. These give both the head's vars and the fields of each row.
		final Set<String> aVars = new LinkedHashSet<>();
		final Matcher aVarMatcher = Pattern.compile("[?$](\\w+)").matcher(aQuery);
		while (aVarMatcher.find()) {
			aVars.add(aVarMatcher.group(1));
		}
		final List<String> aValuesVars = new ArrayList<>();
		final List<List<String>> aRows = new ArrayList<>();
		// Only the first VALUES block with a parenthesized variable list is used. DOTALL lets its
		// rows span lines, and the non-greedy match ends the block at the first closing brace.
		final Matcher aValues = Pattern.compile("VALUES\\s*\\(([^)]*)\\)\\s*\\{(.*?)\\}", Pattern.DOTALL).matcher(aQuery);
		if (aValues.find()) {
			// The first character, ? or $, is dropped from each variable.
			for (String aVar : aValues.group(1).trim().split("\\s+")) {
				aValuesVars.add(aVar.substring(1));
			}
			final Matcher aRow = Pattern.compile("\\(([^)]*)\\)").matcher(aValues.group(2));
			while (aRow.find()) {
				final List<String> aIris = new ArrayList<>();
				for (String aTerm : aRow.group(1).trim().split("\\s+")) {
					// Each term is assumed to be an IRI in angle brackets, which are cut off.
					aIris.add(aTerm.substring(1, aTerm.length() - 1));
				}
				aRows.add(aIris);
			}
		}
		else {
			// Without VALUES, a single empty row makes every variable a literal equal to its own
			// name.
			aRows.add(ImmutableList.of());
		}

		final List<String> aBindings = new ArrayList<>();
		for (List<String> aRow : aRows) {
			final List<String> aFields = new ArrayList<>();
			for (String aVar : aVars) {
				final int aIndex = aValuesVars.indexOf(aVar);
				// For a query naming ?x and ?name with VALUES (?x) { (<urn:b>) }, ?x is bound to
				// the URI urn:b and ?name to the literal "name of urn:b". That is the answer
				// sparqlEndpoint expects.
				aFields.add(aIndex >= 0
				            ? "\"" + aVar + "\":{\"type\":\"uri\",\"value\":\"" + aRow.get(aIndex) + "\"}"
				            : "\"" + aVar + "\":{\"type\":\"literal\",\"value\":\"" + aVar + (aRow.isEmpty() ? "" : " of " + aRow.get(0)) + "\"}");
			}
			aBindings.add("{" + String.join(",", aFields) + "}");
		}
		// The JSON is built by string concatenation, with no escaping of values.
		final byte[] aJson = ("{\"head\":{\"vars\":[" + String.join(",", aVars.stream().map(v -> "\"" + v + "\"").toArray(String[]::new)) + "]}," +
		                      "\"results\":{\"bindings\":[" + String.join(",", aBindings) + "]}}").getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().add("Content-Type", "application/sparql-results+json");
		// The exact length is sent, so the client reads a fixed-length body.
		theExchange.sendResponseHeaders(200, aJson.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(aJson);
		}
	}

	private static String str(final Value theValue) {
		if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			// A literal prints as its quoted label, followed by @lang if it has a language.
			// Otherwise it is followed by ^^<datatype>, except for datatypes ending in #string,
			// which print bare. Any other value is wrapped in angle brackets.
			final String aLabel = '"' + aLiteral.label() + '"';
			return aLiteral.lang().map(theLang -> aLabel + "@" + theLang)
			               .orElseGet(() -> aLiteral.datatypeIRI().toString().endsWith("#string") ? aLabel : aLabel + "^^<" + aLiteral.datatypeIRI() + ">");
		}
		return "<" + theValue + ">";
	}

	/**
	 * The rows of a select query on the database "here", each binding as written in a query.
	 */
	private static Set<Map<String, String>> rows(final String theQuery) throws Exception {
		// Duplicate rows collapse, because each expected result is a set.
		final Set<Map<String, String>> aRows = new LinkedHashSet<>();
		try (DatabaseConnection aConn = mKernel.login().getConnection("here", Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			while (aResult.hasNext()) {
				final BindingSet aBinding = aResult.next();
				final Map<String, String> aRow = new HashMap<>();
				for (String aVar : aResult.variables()) {
					// Unbound variables are left out of the row, so row() with fewer pairs matches
					// a solution that has gaps.
					if (aBinding.get(aVar) != null) {
						aRow.put(aVar, str(aBinding.get(aVar)));
					}
				}
				aRows.add(aRow);
			}
		}
		return aRows;
	}

	/**
	 * Arguments alternate between variable name and printed value; an odd count fails with
	 * ArrayIndexOutOfBoundsException. With no arguments it gives the empty solution.
	 */
	private static Map<String, String> row(final String... theVarsAndValues) {
		final Map<String, String> aMap = new HashMap<>();
		for (int i = 0; i < theVarsAndValues.length; i += 2) {
			aMap.put(theVarsAndValues[i], theVarsAndValues[i + 1]);
		}
		return aMap;
	}

	/**
	 * Suffix of an xsd:integer literal, as str prints it.
	 */
	private static final String INT = "^^<http://www.w3.org/2001/XMLSchema#integer>";

	@Test
	public void otherDatabase() throws Exception {
		// Locally ?p is urn:a or urn:b. Of these, only urn:a has an age in "other", so one row
		// remains.
		assertEquals(ImmutableSet.of(row("p", "<urn:a>", "age", "\"31\"" + INT)),
		             rows("select ?p ?age { ?p <urn:knows> ?q SERVICE <db://other> { ?p <urn:age> ?age } }"));
		// Without a local pattern, every age in "other" comes back: 31 for urn:a and 42 for urn:c.
		assertEquals(ImmutableSet.of(row("p", "<urn:a>", "age", "\"31\"" + INT), row("p", "<urn:c>", "age", "\"42\"" + INT)),
		             rows("select ?p ?age { SERVICE <db://other> { ?p <urn:age> ?age } }"));
		assertFails("Database 'nosuch' does not exist", "select * { SERVICE <db://nosuch> { ?s <urn:age> ?o } }");
	}

	private static void assertFails(final String theMessage, final String theQuery) {
		final QueryExecutionFailure aFailure = assertThrows(QueryExecutionFailure.class, () -> rows(theQuery));
		assertTrue(aFailure.getMessage().contains(theMessage), aFailure.getMessage());
	}

	@Test
	public void storedQuery() throws Exception {
		// the stored query's variables: ?person given the name ?who, ?friend its own name; then ?person given a value
		assertEquals(ImmutableSet.of(row("who", "<urn:a>", "friend", "<urn:b>"), row("who", "<urn:b>", "friend", "<urn:c>")),
		             rows("select ?who ?friend { SERVICE <query://friends> { [] <tag:drasator:api:sqs:var:person> ?who ; " +
		                  "<tag:drasator:api:sqs:vars> ?friend } }"));
		// Binding ?person to urn:b leaves the single friend urn:c.
		assertEquals(ImmutableSet.of(row("friend", "<urn:c>")),
		             rows("select ?friend { SERVICE <query://friends> { [] <tag:drasator:api:sqs:var:person> <urn:b> ; " +
		                  "<tag:drasator:api:sqs:vars> ?friend } }"));
		assertFails("Stored query not found: nosuch", "select * { SERVICE <query://nosuch> { [] <tag:drasator:api:sqs:vars> ?x } }");
		// a BIND of an expression that is not a plain variable does not fail the query
		assertEquals(ImmutableSet.of(row("who", "<urn:a>", "friend", "<urn:b>"), row("who", "<urn:b>", "friend", "<urn:c>")),
		             rows("select ?who ?friend { SERVICE <query://friends> { [] <tag:drasator:api:sqs:var:person> ?who ; " +
		                  "<tag:drasator:api:sqs:vars> ?friend . BIND(str(?friend) AS ?name) } }"));
	}

	@Test
	public void sparqlEndpoint() throws Exception {
		final String aEndpoint = "http://127.0.0.1:" + mEndpoint.getAddress().getPort() + "/sparql";
		// the local solutions go to the endpoint in a VALUES block, whose answer joins them
		assertEquals(ImmutableSet.of(row("x", "<urn:b>", "name", "\"name of urn:b\"")),
		             rows("select ?x ?name { <urn:a> <urn:knows> ?x SERVICE <" + aEndpoint + "> { ?x <urn:name> ?name } }"));
		synchronized (mReceived) {
			// The received query must contain both the service pattern's predicate and the local
			// binding.
			assertTrue(mReceived.stream().anyMatch(q -> q.contains("<urn:name>") && q.contains("<urn:b>")), mReceived.toString());
		}
		// an endpoint that answers 404 fails the query, unless the SERVICE is SILENT: then it gives one empty solution
		final String aMissing = "http://127.0.0.1:" + mEndpoint.getAddress().getPort() + "/missing";
		assertFails("HTTP response code 404", "select * { SERVICE <" + aMissing + "> { ?s <urn:p> ?o } }");
		// With SILENT, the failure gives one solution with no bindings, which row() stands for.
		assertEquals(ImmutableSet.of(row()), rows("select * { SERVICE SILENT <" + aMissing + "> { ?s <urn:p> ?o } }"));
	}

	@Test
	public void builtInServices() throws Exception {
		assertEquals(ImmutableSet.of(row("label", "\"Alice\"@en"), row("label", "\"Alicia\"@es")),
		             rows("select ?label { SERVICE <tag:drasator:api:labels> { [] <tag:drasator:api:entity> <urn:a> ; " +
		                  "<tag:drasator:api:label> ?label } }"));
		// the label service as a property function
		assertEquals(ImmutableSet.of(row("label", "\"Alice\"@en"), row("label", "\"Alicia\"@es")),
		             rows("select ?label { <urn:a> <tag:drasator:api:label> ?label }"));
		// for each solution of ?x, one label in the language preferred
		assertEquals(ImmutableSet.of(row("x", "<urn:a>", "label", "\"Alicia\"@es")),
		             rows("select ?x ?label { VALUES ?x { <urn:a> } SERVICE <tag:drasator:api:labels> { [] <tag:drasator:api:entity> ?x ; " +
		                  "<tag:drasator:api:label> ?label ; <tag:drasator:api:lang> \"es\" ; <tag:drasator:api:limit> 1 } }"));

		// Counting from 1 to 5 in steps of 2 gives 1, 3 and 5, so the stop value is included when
		// reached.
		assertEquals(ImmutableSet.of(row("n", "\"1\"" + INT), row("n", "\"3\"" + INT), row("n", "\"5\"" + INT)),
		             rows("select ?n { SERVICE <tag:drasator:api:sequence:service> { [] <tag:drasator:api:sequence:output> ?n ; " +
		                  "<tag:drasator:api:sequence:start> 1 ; <tag:drasator:api:sequence:stop> 5 ; <tag:drasator:api:sequence:increment> 2 } }"));
		// When start is greater than stop and no increment is given, the query fails with this
		// message.
		assertFails("Increment should be negative when start is greater than stop",
		            "select ?n { SERVICE <tag:drasator:api:sequence:service> { [] <tag:drasator:api:sequence:output> ?n ; " +
		            "<tag:drasator:api:sequence:start> 5 ; <tag:drasator:api:sequence:stop> 1 } }");

		// A sample of size 1 picks one of the two knows statements; which one is not fixed, so the
		// test only checks that the row is one of them.
		final Set<Map<String, String>> aSample = rows("select ?s ?o { SERVICE <tag:drasator:api:sample> { ?s <urn:knows> ?o . " +
		                                              "?s <tag:drasator:api:sample:size> 1 } }");
		assertEquals(1, aSample.size());
		assertTrue(ImmutableSet.of(row("s", "<urn:a>", "o", "<urn:b>"), row("s", "<urn:b>", "o", "<urn:c>")).containsAll(aSample), aSample.toString());

		// the RDF list property functions: the members and the length of a list
		assertEquals(ImmutableSet.of(row("m", "<urn:x>"), row("m", "<urn:y>"), row("m", "<urn:z>")),
		             rows("select ?m { <urn:a> <urn:likes> ?list . ?list <tag:drasator:api:list:member> ?m }"));
		// A list's length is an xsd:long; the list here has three members.
		assertEquals(ImmutableSet.of(row("n", "\"3\"^^<http://www.w3.org/2001/XMLSchema#long>")),
		             rows("select ?n { <urn:a> <urn:likes> ?list . ?list <tag:drasator:api:list:length> ?n }"));

		// the statistics as triples: the node of the predicate statistics of <urn:knows> gives its count, domain and range
		final Set<Map<String, String>> aStatistics = rows("select ?s ?p ?o { SERVICE <tag:drasator:api:statistics> { [] " +
		                                                  "<tag:drasator:api:rdf:subject> ?s ; <tag:drasator:api:rdf:predicate> ?p ; <tag:drasator:api:rdf:object> ?o } }");
		final Set<String> aKnows = new HashSet<>();
		for (Map<String, String> aRow : aStatistics) {
			if (aRow.get("p").equals("<tag:drasator:api:rdf:predicate>") && aRow.get("o").equals("<urn:knows>") &&
			    aStatistics.contains(row("s", aRow.get("s"), "p", "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>", "o", "<" + StatisticsService.PREDICATE_CLASS + ">"))) {
				aKnows.add(aRow.get("s"));
			}
		}
		assertEquals(1, aKnows.size(), aStatistics.toString());
		final String aNode = aKnows.iterator().next();
		for (String aProperty : new String[] { "count", "domain", "range" }) {
			// urn:knows has two statements, a to b and b to c, two subjects (a and b) and two
			// objects (b and c). So count, domain and range are each 2.
			assertTrue(aStatistics.contains(row("s", aNode, "p", "<tag:drasator:api:statistics:" + aProperty + ">", "o", "\"2\"^^<http://www.w3.org/2001/XMLSchema#long>")),
			           aProperty + " " + aStatistics);
		}
	}

	@Test
	public void emptyListLength() throws Exception {
		// rdf:nil, the empty list, has length 0; it need not appear in any statement of the
		// database.
		assertEquals(ImmutableSet.of(row("n", "\"0\"^^<http://www.w3.org/2001/XMLSchema#long>")),
		             rows("select ?n { <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> <tag:drasator:api:list:length> ?n }"));
	}
}
