/*
 * Runs SPARQL UPDATE requests and, after each one, reads the :p triples of every graph through
 * contents() and compares them. The steps in updateForms build on one another: each expected list
 * is the state left by all the updates before it. LOAD reads an N-Triples file written to its own
 * temporary directory. A second test runs COPY and MOVE on a connection with a reasoning schema.
 */
package com.selrobex.drasator.query;

import static com.selrobex.drasator.query.QueryRows.NS;
import static com.selrobex.drasator.query.QueryRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.drasator.stark.query.QueryExecutionFailure;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Every SPARQL UPDATE form over the default and named graphs, through the kernel's connection to a database.
 */
public class UpdateQueryTest {

	/**
	 * Binds ":" to the shared namespace for every update and query.
	 */
	private static final String PREFIX = "prefix : <" + NS + "> ";

	/**
	 * Used as the kernel's home.
	 */
	@TempDir
	Path mHome;

	/**
	 * A separate directory for the file that LOAD reads, outside the kernel's home.
	 */
	@TempDir
	Path mFiles;

	/**
	 * Puts the prefix in front of the update and runs it at once, with no explicit begin or
	 * commit.
	 */
	private static void update(final DatabaseConnection theConn, final String theUpdate) {
		theConn.update(PREFIX + theUpdate, NS).execute();
	}

	/**
	 * The :p triples of every graph, as "graph subject object" sorted ("-" for the default graph).
	 */
	private static List<String> contents(final DatabaseConnection theConn) {
		// The first branch tags default-graph triples with "-", and the second gives the named
		// graph's name; each row is "g s o".
		final List<String> aRows = rows(theConn.select(PREFIX + "select ?g ?s ?o { { ?s :p ?o BIND(\"-\" as ?g) } UNION { GRAPH ?g { ?s :p ?o } } }").execute(),
		                                "g", "s", "o");
		aRows.sort(null);
		return aRows;
	}

	@Test
	public void updateForms() throws Exception {
		final Path aFile = mFiles.resolve("data.nt");
		// One N-Triples line in UTF-8: subject l, predicate p, the literal "loaded".
		Files.write(aFile, ("<" + NS + "l> <" + NS + "p> \"loaded\" .\n").getBytes(StandardCharsets.UTF_8));

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q3"));

			try (DatabaseConnection aConn = aKernel.getConnection("q3", Options.empty())) {
				// The starting state: a 1 in the default graph, and a 2 and b 3 in g1.
				update(aConn, "insert data { :a :p 1 . graph :g1 { :a :p 2 . :b :p 3 } }");
				assertEquals(ImmutableList.of("- a 1", "g1 a 2", "g1 b 3"), contents(aConn));

				// a blank node of an INSERT template is a new node for each solution, labelled or not
				for (String aNode : ImmutableList.of("_:n", "[]")) {
					// The WHERE clause matches three :p triples, so three copies are made, each
					// with its own new node: a count of 3 with 3 distinct nodes.
					update(aConn, "insert { " + aNode + " :copy ?o ; :of ?s } where { { ?s :p ?o } union { graph ?g { ?s :p ?o } } }");
					assertEquals(ImmutableList.of("3 3"),
					             rows(aConn.select(PREFIX + "select (count(*) as ?c) (count(distinct ?n) as ?d) { ?n :copy ?o ; :of ?s }").execute(), "c", "d"), aNode);
					// Removes the copies so the next spelling starts from none.
					update(aConn, "delete where { ?n :copy ?o ; :of ?s }");
				}
				// and one in a DELETE template is refused
				final QueryExecutionFailure aFailure = assertThrows(QueryExecutionFailure.class, () -> update(aConn, "delete { _:n :p ?o } where { ?s :p ?o }"));
				// The update must fail, and that exact message must appear somewhere in the causal
				// chain.
				assertTrue(Throwables.getCausalChain(aFailure).stream().anyMatch(e -> String.valueOf(e.getMessage()).contains("Blank nodes not allowed in DELETE templates")),
				           aFailure::toString);

				update(aConn, "delete data { graph :g1 { :b :p 3 } }");
				assertEquals(ImmutableList.of("- a 1", "g1 a 2"), contents(aConn));

				// The WHERE clause reads only the default graph, so a 1 moves to g2 and g1's a 2
				// stays.
				update(aConn, "delete { ?s :p ?o } insert { graph :g2 { ?s :p ?o } } where { ?s :p ?o }");
				assertEquals(ImmutableList.of("g1 a 2", "g2 a 1"), contents(aConn));

				// WITH makes g1 the graph for both the template and the pattern: a 2 matches, so a
				// 5 is added to g1.
				update(aConn, "with :g1 insert { ?s :p 5 } where { ?s :p 2 }");
				assertEquals(ImmutableList.of("g1 a 2", "g1 a 5", "g2 a 1"), contents(aConn));

				update(aConn, "delete where { graph :g1 { ?s :p 5 } }");
				assertEquals(ImmutableList.of("g1 a 2", "g2 a 1"), contents(aConn));

				// two operations in one request: LOAD of a local file, into a named graph and into the default graph
				update(aConn, "load <" + aFile.toUri() + "> into graph :g3 ; load <" + aFile.toUri() + ">");
				// The one file line lands both in g3 and in the default graph.
				assertEquals(ImmutableList.of("- l loaded", "g1 a 2", "g2 a 1", "g3 l loaded"), contents(aConn));

				// g4 is created empty, so it adds no rows.
				update(aConn, "create graph :g4");
				// ADD copies g1's a 2 into g2 and keeps both g1 and g2's own a 1.
				update(aConn, "add :g1 to :g2");
				assertEquals(ImmutableList.of("- l loaded", "g1 a 2", "g2 a 1", "g2 a 2", "g3 l loaded"), contents(aConn));

				// COPY replaces g2's contents with g3's, so a 1 and a 2 leave g2.
				update(aConn, "copy :g3 to :g2");
				assertEquals(ImmutableList.of("- l loaded", "g1 a 2", "g2 l loaded", "g3 l loaded"), contents(aConn));

				// MOVE replaces the default graph's l loaded with g1's a 2 and removes g1.
				update(aConn, "move :g1 to default");
				assertEquals(ImmutableList.of("- a 2", "g2 l loaded", "g3 l loaded"), contents(aConn));

				update(aConn, "clear graph :g2");
				assertEquals(ImmutableList.of("- a 2", "g3 l loaded"), contents(aConn));

				update(aConn, "drop graph :g3");
				assertEquals(ImmutableList.of("- a 2"), contents(aConn));

				update(aConn, "insert data { :d :p 8 . graph :g5 { :c :p 7 } }");
				// CLEAR NAMED empties g5 but keeps d 8 in the default graph.
				update(aConn, "clear named");
				assertEquals(ImmutableList.of("- a 2", "- d 8"), contents(aConn));

				update(aConn, "insert data { graph :g5 { :c :p 7 } }");
				// CLEAR DEFAULT removes a 2 and d 8 and keeps g5.
				update(aConn, "clear default");
				assertEquals(ImmutableList.of("g5 c 7"), contents(aConn));

				update(aConn, "insert data { :d :p 8 }");
				// DROP ALL leaves no :p triples in any graph.
				update(aConn, "drop all");
				assertEquals(ImmutableList.of(), contents(aConn));

				// a missing source graph, or a graph created again, fails the update unless it is SILENT
				update(aConn, "insert data { graph :g1 { :a :p 1 } }");
				// Each of these three failing updates leaves g1 as it was.
				assertThrows(QueryExecutionFailure.class, () -> update(aConn, "drop graph :missing"));
				assertThrows(QueryExecutionFailure.class, () -> update(aConn, "add :missing to :g1"));
				assertThrows(QueryExecutionFailure.class, () -> update(aConn, "create graph :g1"));
				// The SILENT forms pass, and g1 still holds only a 1.
				update(aConn, "drop silent graph :missing ; add silent :missing to :g1 ; create silent graph :g1");
				assertEquals(ImmutableList.of("g1 a 1"), contents(aConn));
			}
		}
	}

	/**
	 * COPY and MOVE through a connection with reasoning (over a schema) write the source's quads into the destination.
	 */
	@Test
	public void copyAndMoveWithReasoning() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			aTest.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q4"));
			try (DatabaseConnection aConn = aTest.kernel().getConnection("q4", Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
				// Adds a subclass axiom to the schema graph and one :p triple to g1.
				update(aConn, "insert data { graph <tag:drasator:api:context:schema> { :A <http://www.w3.org/2000/01/rdf-schema#subClassOf> :B } graph :g1 { :a :p 1 } }");
				update(aConn, "copy :g1 to :g2 ; move :g1 to default");
				// g2 gets a copy and the default graph gets g1's triple, which then leaves g1; the
				// output lists only :p triples.
				assertEquals(ImmutableList.of("- a 1", "g2 a 1"), contents(aConn));
			}
		}
	}
}
