/*
 * Each test starts a kernel in a temporary home, creates a database with the options it needs,
 * writes statements in one transaction, calls login() on the test kernel, and then queries through
 * a new connection. Query rows come back as strings whose values are joined by a space, and they
 * are sorted where the query sets no order. The largest test covers graph patterns, aggregates,
 * ordering, ASK, CONSTRUCT, DESCRIBE and query timeouts. The other tests cover clashing constants,
 * filters served by the literal index, a large decimal and unsigned ints.
 */
package com.selrobex.drasator.query;

import static com.selrobex.drasator.query.QueryRows.NS;
import static com.selrobex.drasator.query.QueryRows.nodes;
import static com.selrobex.drasator.query.QueryRows.rows;
import static com.selrobex.drasator.query.QueryRows.statements;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * SELECT, ASK, CONSTRUCT and DESCRIBE through the kernel's connection to a database, and a query cancelled at
 * its timeout.
 */
public class SelectQueryTest {

	/**
	 * A new temporary directory for each test, used as the kernel's home.
	 */
	@TempDir
	Path mHome;

	/**
	 * Names an IRI in the shared namespace, so iri("alice") and :alice in a query are the same
	 * resource.
	 */
	private static IRI iri(final String theName) {
		return Values.iri(NS + theName);
	}

	/**
	 * The subject and predicate are names in the namespace; the object is any value, either an IRI
	 * or a literal.
	 */
	private static Statement t(final String theSubject, final String thePredicate, final Value theObject) {
		return Values.statement(iri(theSubject), iri(thePredicate), theObject);
	}

	/**
	 * The same ":" prefix that iri() and t() use, put in front of each query.
	 */
	static final String PREFIX = "prefix : <" + NS + "> ";

	/**
	 * Every query here runs on one data set, and the last two checks rely on the 200 :v statements
	 * and on the database's timeout.
	 */
	@Test
	public void selectAskConstructDescribe() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// the database's query timeout option
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2").set(DatabaseOptions.QUERY_TIMEOUT, new Duration(2, TimeUnit.SECONDS)));

			// Three Persons with ages 30, 25 and 35 and the :knows edges alice→bob, alice→carol
			// and bob→carol; only carol has an email, and dave is a Robot with no age. The
			// ArrayList wrapper is needed because the loop below adds to the list.
			final List<Statement> aData = new ArrayList<>(ImmutableList.of(
				t("alice", "type", iri("Person")), t("alice", "name", Values.literal("Alice")), t("alice", "age", Values.literal(30)),
				t("alice", "knows", iri("bob")), t("alice", "knows", iri("carol")),
				t("bob", "type", iri("Person")), t("bob", "name", Values.literal("Bob")), t("bob", "age", Values.literal(25)),
				t("bob", "knows", iri("carol")),
				t("carol", "type", iri("Person")), t("carol", "name", Values.literal("Carol")), t("carol", "age", Values.literal(35)),
				t("carol", "email", Values.literal("c@x")),
				t("dave", "type", iri("Robot")), t("dave", "name", Values.literal("Dave"))));
			// The 200 :v statements make the four-way cross join in aLongQuery count 200^4 =
			// 1,600,000,000 rows, which is meant to run past the timeouts.
			for (int i = 0; i < 200; i++) {
				aData.add(t("n" + i, "v", Values.literal(i)));
			}
			// The data is written in one transaction, and this connection closes before the one
			// that queries is opened.
			try (DatabaseConnection aConn = aKernel.getConnection("q2", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(aData));
				aConn.commit();
			}

			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("q2", Options.empty())) {
				// join
				assertEquals(ImmutableList.of("Alice Bob", "Alice Carol", "Bob Carol"),
				             sorted(rows(aConn.select(PREFIX + "select ?n ?m { ?x :knows ?y . ?x :name ?n . ?y :name ?m }").execute(), "n", "m")));
				// optional
				assertEquals(ImmutableList.of("Alice ", "Bob ", "Carol c@x"),
				             sorted(rows(aConn.select(PREFIX + "select ?n ?e { ?x :type :Person ; :name ?n OPTIONAL { ?x :email ?e } }").execute(), "n", "e")));
				// union
				assertEquals(ImmutableList.of("Bob", "Dave"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { { ?x :type :Robot } UNION { ?x :age 25 } ?x :name ?n }").execute(), "n")));
				// filter
				assertEquals(ImmutableList.of("Alice", "Carol"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { ?x :age ?a ; :name ?n FILTER(?a > 26) }").execute(), "n")));
				// bind
				assertEquals(ImmutableList.of("Bob 50"),
				             rows(aConn.select(PREFIX + "select ?n ?b { ?x :age ?a ; :name ?n BIND(?a * 2 AS ?b) FILTER(?n = \"Bob\") }").execute(), "n", "b"));
				// values
				assertEquals(ImmutableList.of("Alice", "Dave"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { VALUES ?x { :alice :dave } ?x :name ?n }").execute(), "n")));
				// group by, count, having
				assertEquals(ImmutableList.of("alice 2", "bob 1"),
				             sorted(rows(aConn.select(PREFIX + "select ?x (count(?y) as ?c) { ?x :knows ?y } group by ?x").execute(), "x", "c")));
				// Only alice has more than one :knows (2), so hers is the only group that passes
				// HAVING.
				assertEquals(ImmutableList.of("alice"),
				             rows(aConn.select(PREFIX + "select ?x { ?x :knows ?y } group by ?x having (count(?y) > 1)").execute(), "x"));
				// aggregates
				assertEquals(ImmutableList.of("90 30.0 25 35 3"),
				             rows(aConn.select(PREFIX + "select (sum(?a) as ?s) (avg(?a) as ?v) (min(?a) as ?mi) (max(?a) as ?ma) (count(distinct ?x) as ?c) { ?x :age ?a }").execute(),
				                  "s", "v", "mi", "ma", "c"));
				// three aggregates of one expression each see its value
				assertEquals(ImmutableList.of("93 31.0 26"),
				             rows(aConn.select(PREFIX + "select (sum(?a+1) as ?s) (avg(?a+1) as ?v) (min(?a+1) as ?mi) { ?x :age ?a }").execute(), "s", "v", "mi"));
				// a distinct aggregate next to others leaves them all the rows
				assertEquals(ImmutableList.of("2 4"),
				             rows(aConn.select(PREFIX + "select (count(distinct ?t) as ?d) (count(*) as ?c) { ?x :type ?t }").execute(), "d", "c"));
				// order by, limit, offset
				assertEquals(ImmutableList.of("Carol", "Bob"),
				             rows(aConn.select(PREFIX + "select ?n { ?x :name ?n } order by desc(?n) limit 2 offset 1").execute(), "n"));
				// Ascending by age: Bob 25, Alice 30, Carol 35.
				assertEquals(ImmutableList.of("Bob", "Alice", "Carol"),
				             rows(aConn.select(PREFIX + "select ?n { ?x :age ?a ; :name ?n } order by ?a").execute(), "n"));
				// unbound sorts first ascending, last descending; later keys order the ties of earlier ones
				assertEquals(ImmutableList.of("Carol", "Alice", "Bob", "Dave"),
				             rows(aConn.select(PREFIX + "select ?n { ?x :name ?n OPTIONAL { ?x :age ?a } } order by desc(?a)").execute(), "n"));
				// Person sorts before Robot, and within Person the names run in descending order:
				// Carol, Bob, Alice.
				assertEquals(ImmutableList.of("Person Carol", "Person Bob", "Person Alice", "Robot Dave"),
				             rows(aConn.select(PREFIX + "select ?t ?n { ?x :name ?n ; :type ?t } order by ?t desc(?n)").execute(), "t", "n"));
				// minus, not exists
				assertEquals(ImmutableList.of("Alice", "Bob", "Carol"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { ?x :name ?n MINUS { ?x :type :Robot } }").execute(), "n")));
				// Carol and Dave are the only ones with no outgoing :knows.
				assertEquals(ImmutableList.of("Carol", "Dave"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { ?x :name ?n FILTER NOT EXISTS { ?x :knows ?y } }").execute(), "n")));
				// subquery
				assertEquals(ImmutableList.of("Carol"),
				             rows(aConn.select(PREFIX + "select ?n { { select ?x { ?x :age ?a } order by desc(?a) limit 1 } ?x :name ?n }").execute(), "n"));

				// ask
				try (BooleanQueryResult aResult = aConn.ask(PREFIX + "ask { :alice :knows :bob }", NS).execute()) {
					// The statement alice :knows bob was loaded.
					assertTrue(aResult.booleanValue());
				}
				try (BooleanQueryResult aResult = aConn.ask(PREFIX + "ask { :bob :knows :alice }", NS).execute()) {
					// :knows is stored one way only, so bob :knows alice is absent.
					assertFalse(aResult.booleanValue());
				}
				// a grouped ask counts every solution of its pattern
				try (BooleanQueryResult aResult = aConn.ask(PREFIX + "ask { ?x :knows ?y } group by ?x having (count(?y) > 1)", NS).execute()) {
					// The alice group has a count of 2, which is more than 1, so at least one
					// solution exists.
					assertTrue(aResult.booleanValue());
				}

				// construct
				assertEquals(ImmutableList.of("bob knownBy alice", "carol knownBy alice", "carol knownBy bob"),
				             statements(aConn.graph(PREFIX + "construct { ?y :knownBy ?x } where { ?x :knows ?y }", NS).execute()));
				// a blank node of the template is a new node for each solution, one per label within it
				for (String aNode : ImmutableList.of("_:k", "[]")) {
					// Three solutions give three separate new nodes, each holding its :from and
					// :to statements; aNode is passed as the failure message to show which
					// spelling failed.
					assertEquals(ImmutableList.of("_ from alice; _ to bob", "_ from alice; _ to carol", "_ from bob; _ to carol"),
					             nodes(aConn.graph(PREFIX + "construct { " + aNode + " :from ?x ; :to ?y } where { ?x :knows ?y }", NS).execute()), aNode);
				}
				// Alice's two :knows solutions give two different new nodes, so her entry appears
				// twice instead of being merged.
				assertEquals(ImmutableList.of("alice knowsSome _", "alice knowsSome _", "bob knowsSome _"),
				             nodes(aConn.graph(PREFIX + "construct { ?x :knowsSome _:o } where { ?x :knows ?y }", NS).execute()));
				// describe
				final List<String> aDescribed = statements(aConn.graph(PREFIX + "describe :carol", NS).execute());
				// containsAll checks only that these four statements are among those described, so
				// any others in the description do not fail it.
				assertTrue(aDescribed.containsAll(ImmutableList.of("carol age 35", "carol email c@x", "carol name Carol", "carol type Person")),
				           aDescribed.toString());
				// concise bounded description: every reification of a described statement, with its own statements
				aConn.update(PREFIX + "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> insert data { :r1 a rdf:Statement ; rdf:subject :carol ; rdf:predicate :email ; rdf:object \"c@x\" ; :by :alice ."
				             + " :r2 a rdf:Statement ; rdf:subject :carol ; rdf:predicate :email ; rdf:object \"c@x\" ; :by :bob }", NS).execute();
				final List<String> aConcise = statements(aConn.graph("#pragma describe.strategy cbd\n" + PREFIX + "describe ?x { ?x :email \"c@x\" }", NS).execute());
				// r1 and r2 both reify carol's :email statement, so their :by statements are part
				// of the description.
				assertTrue(aConcise.containsAll(ImmutableList.of("carol email c@x", "r1 by alice", "r2 by bob")), aConcise.toString());

				// a query running past its timeout is cancelled: the one it is given, else the database's
				final String aLongQuery = PREFIX + "select (count(*) as ?c) { ?a :v ?x . ?b :v ?y . ?c :v ?z . ?d :v ?w }";
				// The timeout is given on the query itself.
				assertCancelled(() -> rows(aConn.select(aLongQuery).timeout(200).execute(), "c"));
				// No timeout is given, so the database's two-second QUERY_TIMEOUT has to stop the
				// count.
				assertCancelled(() -> rows(aConn.select(aLongQuery).execute(), "c"));
			}
		}
	}

	/**
	 * Constants that clash empty only their own part of the query.
	 */
	@Test
	public void clashingConstants() throws Exception {
		// Alice has a name and age 30; Bob has only a name.
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2c"));
			try (DatabaseConnection aConn = aKernel.getConnection("q2c", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(t("alice", "name", Values.literal("Alice")), t("alice", "age", Values.literal(30)),
				                                                    t("bob", "name", Values.literal("Bob")))));
				aConn.commit();
			}

			aTest.login();
			// In the first query the two VALUES blocks bind ?c to 1 and to 2, which never join, so
			// the rows come only from the other branch. In the second, ?a can never equal both 30
			// and 25, so each name comes with an empty ?a.
			try (DatabaseConnection aConn = aKernel.getConnection("q2c", Options.empty())) {
				// a clash in one branch of a union leaves the other branch
				assertEquals(ImmutableList.of("Alice", "Bob"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { { VALUES ?c { 1 } VALUES ?c { 2 } } UNION { ?x :name ?n BIND(1 AS ?b) } }").execute(), "n")));
				// an optional part whose filter can never hold binds nothing
				assertEquals(ImmutableList.of("Alice ", "Bob "),
				             sorted(rows(aConn.select(PREFIX + "select ?n ?a { ?x :name ?n OPTIONAL { ?x :age ?a FILTER(?a = 30 && ?a = 25) } }").execute(), "n", "a")));
			}
		}
	}

	/**
	 * Filters on a property of the literal index: two bounds on one side of a variable, a bound in an enclosing
	 * filter, several terms that are not comparisons.
	 */
	@Test
	public void filterOnLiteralIndex() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Only :age is listed as an indexed data property, so only filters on ?a here can use
			// the literal index.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2l").set(LiteralIndexOptions.INDEXED_DATA_PROPERTIES, ImmutableList.of(NS + "age")));
			try (DatabaseConnection aConn = aKernel.getConnection("q2l", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(t("alice", "name", Values.literal("Alice")), t("alice", "age", Values.literal(30)),
				                                                    t("bob", "name", Values.literal("Bob")), t("bob", "age", Values.literal(25)),
				                                                    t("carol", "name", Values.literal("Carol")), t("carol", "age", Values.literal(35)))));
				aConn.commit();
			}

			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("q2l", Options.empty())) {
				// Both lower bounds must hold, so the tighter one (31) decides: only Carol at 35
				// passes.
				assertEquals(ImmutableList.of("Carol"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { ?x :age ?a ; :name ?n FILTER(?a > 26 && ?a > 31) }").execute(), "n")));
				// The inner bound < 33 and the outer > 26 together keep only 30, Alice's age.
				assertEquals(ImmutableList.of("Alice"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { { select * { ?x :age ?a ; :name ?n FILTER(?a < 33) } } FILTER(?a > 26) }").execute(), "n")));
				// All three ages are above 20 and are literals; the two negated comparisons drop
				// Bob and Carol.
				assertEquals(ImmutableList.of("Alice"),
				             sorted(rows(aConn.select(PREFIX + "select ?n { ?x :age ?a ; :name ?n FILTER(?a > 20 && isLiteral(?a) && !(?n = \"Bob\") && !(?n = \"Carol\")) }").execute(), "n")));
			}
		}
	}

	/**
	 * A literal index built over two properties holding the same numbers written in other datatypes lists each
	 * literal once, so a range scan over it gives each row once.
	 */
	@Test
	public void literalIndexOverSeveralProperties() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Both :a and :b are indexed, so the index holds the literals of both properties.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2m").set(LiteralIndexOptions.INDEXED_DATA_PROPERTIES, ImmutableList.of(NS + "a", NS + "b")));
			try (DatabaseConnection aConn = aKernel.getConnection("q2m", Options.empty())) {
				aConn.begin();
				// The integer 1 and the decimal 1.0 have the same value but different datatypes;
				// s1 and s2 use :a, and s3 and s4 use :b.
				aConn.add(MemoryStatementSource.of(ImmutableList.of(t("s1", "a", Values.literal(1)), t("s2", "a", Values.literal("1.0", Datatype.DECIMAL)),
				                                                    t("s3", "b", Values.literal(1)), t("s4", "b", Values.literal("1.0", Datatype.DECIMAL)))));
				aConn.commit();
			}
			aTest.login();
			// the index is built anew from the data
			aKernel.optimize("q2m", Metadata.create());

			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("q2m", Options.empty())) {
				// The pattern uses only :a, so s3 and s4 stay out, and s1 and s2 each appear once.
				assertEquals(ImmutableList.of("s1", "s2"),
				             sorted(rows(aConn.select(PREFIX + "select ?s { #pragma literal.index aggressive\n ?s :a ?v FILTER(?v >= 0 && ?v < 2) }").execute(), "s")));
				// the range includes its upper bound
				assertEquals(ImmutableList.of("s1", "s2"),
				             sorted(rows(aConn.select(PREFIX + "select ?s { #pragma literal.index aggressive\n ?s :a ?v FILTER(?v >= 1 && ?v <= 1) }").execute(), "s")));
			}
		}
	}

	/**
	 * A decimal at the edge of the inlined range, 2^48, reads back as stored.
	 */
	@Test
	public void decimalAtInliningBound() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2d"));
			try (DatabaseConnection aConn = aKernel.getConnection("q2d", Options.empty())) {
				aConn.begin();
				// The value is stored as a decimal literal from its lexical form.
				aConn.add(MemoryStatementSource.of(ImmutableList.of(t("s1", "d", Values.literal("281474976710656", Datatype.DECIMAL)))));
				aConn.commit();
			}
			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("q2d", Options.empty())) {
				// The value must come back with the same digits it was written with.
				assertEquals(ImmutableList.of("281474976710656"), rows(aConn.select(PREFIX + "select ?v { :s1 :d ?v }").execute(), "v"));
			}
		}
	}

	/**
	 * Unsigned ints above the largest int, kept in their own datatype, compare and sort by value.
	 */
	@Test
	public void unsignedIntAboveIntRange() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Canonical literals are turned off for this database only.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q2u").set(IndexOptions.CANONICAL_LITERALS, false));
			try (DatabaseConnection aConn = aKernel.getConnection("q2u", Options.empty())) {
				// 3000000000 is above Integer.MAX_VALUE (2147483647) but within the unsigned int
				// range, which ends at 4294967295.
				aConn.update(PREFIX + "insert data { :a :u \"5\"^^<" + Datatype.UNSIGNED_INT.iri() + "> . :b :u \"3000000000\"^^<" + Datatype.UNSIGNED_INT.iri() + "> }", NS).execute();
				// The comparison is by value: 5 < 3000000000.
				assertEquals(ImmutableList.of("true"), rows(aConn.select(PREFIX + "select ?lt { :a :u ?x . :b :u ?y BIND(?x < ?y AS ?lt) }").execute(), "lt"));
				// Ascending by value puts 5 first.
				assertEquals(ImmutableList.of("5", "3000000000"), rows(aConn.select(PREFIX + "select ?x { ?s :u ?x } order by ?x").execute(), "x"));
			}
		}
	}

	/**
	 * Passes only if running the query throws QueryExecutionFailure and some exception in its
	 * causal chain has a message containing "exceeded query timeout".
	 */
	private static void assertCancelled(final Executable theQuery) {
		final QueryExecutionFailure aFailure = assertThrows(QueryExecutionFailure.class, theQuery);
		// String.valueOf turns a null message into "null", so a cause with no message is simply
		// skipped.
		assertTrue(Throwables.getCausalChain(aFailure).stream().anyMatch(e -> String.valueOf(e.getMessage()).contains("exceeded query timeout")),
		           aFailure::toString);
	}

	/**
	 * Sorts the rows in place and returns the same list.
	 */
	private static List<String> sorted(final List<String> theRows) {
		theRows.sort(null);
		return theRows;
	}
}
