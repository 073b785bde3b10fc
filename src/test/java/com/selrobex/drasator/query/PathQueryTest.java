/*
 * Builds a small graph in a fresh database and checks the answers of PATHS queries and SPARQL
 * property paths against expected string lists. The :knows edges form the cycle a→b→c→d→a with the
 * shortcut a→c, one :likes edge leads from a to e, and :next links n1→n2→n3. paths() turns each
 * returned path into its node names joined by '-', and sorted() orders select rows, so the checks
 * do not depend on the order the engine returns.
 */
package com.selrobex.drasator.query;

import static com.selrobex.drasator.query.QueryRows.NS;
import static com.selrobex.drasator.query.QueryRows.rows;
import static com.selrobex.drasator.query.QueryRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * PATHS queries (shortest, all, cyclic) and property paths (*, +, ?, /, |, ^) through the kernel's connection to a
 * database.
 */
public class PathQueryTest {

	/**
	 * Binds the empty prefix to the shared namespace, so ":a" in a query names the IRI that the
	 * expected strings write as "a".
	 */
	private static final String PREFIX = "prefix : <" + NS + "> ";

	/**
	 * JUnit gives each test a new temporary directory and removes it afterwards, so the kernel's
	 * home holds no databases at the start.
	 */
	@TempDir
	Path mHome;

	/**
	 * The paths of a result, each as its nodes joined by '-', sorted.
	 */
	private static List<String> paths(final PathQueryResult theResult) {
		// Collects each path as a string of its nodes, e.g. the edges a→c and c→d give "a-c-d".
		final List<String> aPaths = new ArrayList<>();
		// The result is closed here even if reading it throws, so a caller must not use it after
		// this call.
		try (PathQueryResult aResult = theResult) {
			while (aResult.hasNext()) {
				final List<Edge> aEdges = aResult.next().getEdges();
				// Takes the first node from the start of the first edge; a path with no edges
				// would make get(0) throw.
				final StringBuilder aPath = new StringBuilder(text(aEdges.get(0).getStart()));
				for (Edge aEdge : aEdges) {
					// Each edge adds only its end, because its start is the end of the edge before
					// it.
					aPath.append('-').append(text(aEdge.getEnd()));
				}
				aPaths.add(aPath.toString());
			}
		}
		// A null comparator sorts by natural String order, so "a-b-c-d" comes before "a-c-d".
		aPaths.sort(null);
		return aPaths;
	}

	/**
	 * Sorts in place and returns the same list, so the list it is given must be mutable.
	 */
	private static List<String> sorted(final List<String> theRows) {
		theRows.sort(null);
		return theRows;
	}

	@Test
	public void pathsAndPropertyPaths() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q4"));

			try (DatabaseConnection aConn = aKernel.getConnection("q4", Options.empty())) {
				aConn.update(PREFIX + "insert data { :a :knows :b . :b :knows :c . :a :knows :c . :c :knows :d . :d :knows :a . :a :likes :e ."
				             + " :n1 :next :n2 . :n2 :next :n3 }", NS).execute();

				// PATHS: shortest (the default), all, cyclic, to every end, with a maximum length
				assertEquals(ImmutableList.of("a-c-d"),
				             paths(aConn.paths(PREFIX + "paths start ?x = :a end ?y = :d via :knows", NS).execute()));
				// "all" gives both simple paths from a to d: three edges through b, and two
				// through the shortcut.
				assertEquals(ImmutableList.of("a-b-c-d", "a-c-d"),
				             paths(aConn.paths(PREFIX + "paths all start ?x = :a end ?y = :d via :knows", NS).execute()));
				// The four-edge cycle a-b-c-d-a is longer than a-c-d-a, so only the shorter one is
				// listed.
				assertEquals(ImmutableList.of("a-c-d-a"),
				             paths(aConn.paths(PREFIX + "paths cyclic start ?x = :a end ?y = :a via :knows", NS).execute()));
				// with no end given, every node reached ends a path: the start too, reached again through the cycle
				assertEquals(ImmutableList.of("a-b", "a-c", "a-c-d", "a-c-d-a"),
				             paths(aConn.paths(PREFIX + "paths start ?x = :a end ?y via :knows", NS).execute()));
				// A maximum length of 2 drops a-b-c-d, which has three edges.
				assertEquals(ImmutableList.of("a-c-d"),
				             paths(aConn.paths(PREFIX + "paths all start ?x = :a end ?y = :d via :knows max length 2", NS).execute()));

				// through any predicate, or the edges a pattern gives
				assertEquals(ImmutableList.of("a-e"),
				             paths(aConn.paths(PREFIX + "paths start ?x = :a end ?y = :e via ?p", NS).execute()));
				// Only :likes reaches e, and the filter drops that predicate, so no path is found.
				assertEquals(ImmutableList.of(),
				             paths(aConn.paths(PREFIX + "paths start ?x = :a end ?y = :e via { ?x ?p ?y filter(?p != :likes) }", NS).execute()));

				// property paths
				assertEquals(ImmutableList.of("a", "b", "c", "d"), sorted(rows(aConn.select(PREFIX + "select ?y { :a :knows* ?y }").execute(), "y")));
				// One or more steps still reach a, through the cycle a→c→d→a.
				assertEquals(ImmutableList.of("a", "b", "c", "d"), sorted(rows(aConn.select(PREFIX + "select ?y { :a :knows+ ?y }").execute(), "y")));
				// Zero or one step: a itself, plus b and c by one edge; d needs two.
				assertEquals(ImmutableList.of("a", "b", "c"), sorted(rows(aConn.select(PREFIX + "select ?y { :a :knows? ?y }").execute(), "y")));
				// the same through a SERVICE, which sends the path as SPARQL text
				assertEquals(ImmutableList.of("a", "b", "c"), sorted(rows(aConn.select(PREFIX + "select ?y { service <db://q4> { :a :knows? ?y } }").execute(), "y")));
				// a nested path keeps the unbounded length of the inner one
				assertEquals(ImmutableList.of("a", "b", "c", "d"), sorted(rows(aConn.select(PREFIX + "select ?y { :a (:knows*)? ?y }").execute(), "y")));
				// Exactly two steps: a→b→c gives c, and a→c→d gives d.
				assertEquals(ImmutableList.of("c", "d"), sorted(rows(aConn.select(PREFIX + "select ?y { :a :knows/:knows ?y }").execute(), "y")));
				// The union of the two predicates: b and c by :knows, e by :likes.
				assertEquals(ImmutableList.of("b", "c", "e"), sorted(rows(aConn.select(PREFIX + "select ?y { :a :knows|:likes ?y }").execute(), "y")));
				// The inverse gives the subjects that :knows a, and only d does.
				assertEquals(ImmutableList.of("d"), sorted(rows(aConn.select(PREFIX + "select ?y { :a ^:knows ?y }").execute(), "y")));
				// Here ?y (:next/:next)+ ?x must hold, and n1→n3 is the only two-step link, so x
				// is n3 and y is n1.
				assertEquals(ImmutableList.of("n3 n1"), sorted(rows(aConn.select(PREFIX + "select ?x ?y { ?x ^(:next/:next)+ ?y }").execute(), "x", "y")));
				// Along the chain n1→n2→n3, one or more steps give three pairs.
				assertEquals(ImmutableList.of("n1 n2", "n1 n3", "n2 n3"),
				             sorted(rows(aConn.select(PREFIX + "select ?x ?y { ?x :next+ ?y }").execute(), "x", "y")));
				// With only ?y kept, n3 is reached from both n1 and n2, so it appears twice.
				assertEquals(ImmutableList.of("n2", "n3", "n3"), sorted(rows(aConn.select(PREFIX + "select ?y { ?x :next+ ?y }").execute(), "y")));
				// With the object bound to n3, the subjects that reach it are n1 (in two steps)
				// and n2 (in one).
				assertEquals(ImmutableList.of("n1", "n2"), sorted(rows(aConn.select(PREFIX + "select ?x { ?x :next+ :n3 }").execute(), "x")));
			}
		}
	}
}
