/*
 * Runs GraphQL queries end to end against a kernel database. The test creates "e8", commits three
 * Person resources parsed from Turtle, and then opens a fresh connection wrapped the way the
 * server wraps it. A GraphQLEngine and a GraphQLDatabaseSchemaManager share that one connection,
 * and the engine resolves a named schema through the manager. Queries without a schema spell types
 * and fields as prefix_localname using @prefix; a query that calls schema(...) uses the stored
 * schema's own names instead. Each query goes through data, which fails on any GraphQL error and
 * returns only the data map.
 */
package com.selrobex.drasator.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.GraphQLQueryImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnectionWrapper;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.metadata.Metadata;

import graphql.ExecutionResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * GraphQL queries over a database through the kernel's connection, as the server runs them (a GraphQL engine
 * over the connection and the database's schema manager): a query without a schema, the schemas added, listed, read,
 * used by a query, updated and removed.
 */
public class GraphQLDatabaseTest {

	/**
	 * zoe's name "Aaron" sorts first even though its IRI sorts last, so the results show whether
	 * ordering is by name or by IRI.
	 */
	static final String DATA = """
		@prefix : <urn:e8:> .
		:alice a :Person ; :name "Alice" ; :knows :bob .
		:bob a :Person ; :name "Bob" .
		:zoe a :Person ; :name "Aaron" .
		""";

	@TempDir
	Path mHome;

	@Test
	public void queriesAndSchemas() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e8"));
			try (DatabaseConnection aConn = aKernel.getConnection("e8", Options.empty())) {
				// The data is committed in its own connection before the query connection opens,
				// so that connection sees it.
				aConn.begin();
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE)));
				aConn.commit();
			}
			aTest.login();

			// as the server opens it: with one it cannot close
			try (DatabaseConnection aDbConn = aKernel.getConnection("e8", Options.empty());
			     Connection aConn = new DatabaseConnectionWrapper(new DelegatingDatabaseConnection(aDbConn) {
				     // close does nothing, so closing the wrapper leaves aDbConn open. Resources
				     // close in reverse order, so aDbConn itself is closed last by the same try
				     // statement.
				     @Override
				     public void close() {
				     }
			     }, aKernel)) {
				final GraphQLSchemaManager aSchemas = new GraphQLDatabaseSchemaManager(aConn);
				final GraphQLEngine aEngine = new GraphQLEngine(aConn, aSchemas);

				// The argument ex_name "Alice" keeps only alice. Her single ex_knows value comes
				// back as one object rather than a list, because no schema declares the field to
				// be a list.
				assertEquals(Map.of("ex_Person", List.of(Map.of("iri", "urn:e8:alice", "ex_name", "Alice", "ex_knows", Map.of("ex_name", "Bob")))),
				             data(aEngine, new GraphQLQueryImpl(aEngine, false, "query @prefix(ex: \"urn:e8:\") { ex_Person(ex_name: \"Alice\") { iri ex_name ex_knows { ex_name } } }")));

				// @iri ties each SDL type and field to an IRI; friends reads the knows property,
				// so its name differs from the data's.
				aSchemas.addSchema("people", GraphQLSchemas.read("""
					type Query { Person: [Person] }
					type Person @iri(value: "urn:e8:Person") { name: String @iri(value: "urn:e8:name") friends: [Person] @iri(value: "urn:e8:knows") }
					"""));
				// getSchemas yields the stored schema names; exactly one, "people", exists at this
				// point.
				assertEquals(ImmutableList.of("people"), ImmutableList.copyOf(aSchemas.getSchemas()));
				assertNotNull(aSchemas.getSchema("people").getObjectType("Person"));

				// Ordering by name gives Aaron, Alice, Bob. @optional keeps the people who know no
				// one, and the list field [Person] gives them an empty list rather than null.
				final GraphQLQueryImpl aQuery = new GraphQLQueryImpl(aEngine, false, "{ Person(orderBy: \"name\") { name friends @optional { name } } }");
				aQuery.schema("people");
				assertEquals(Map.of("Person", List.of(Map.of("name", "Aaron", "friends", List.of()), Map.of("name", "Alice", "friends", List.of(Map.of("name", "Bob"))),
				                                      Map.of("name", "Bob", "friends", List.of()))),
				             data(aEngine, aQuery));
				// A query that names no schema is still answered with prefixed names after a
				// schema has been stored.
				assertEquals(Map.of("ex_Person", List.of(Map.of("ex_name", "Aaron"), Map.of("ex_name", "Alice"), Map.of("ex_name", "Bob"))),
				             data(aEngine, new GraphQLQueryImpl(aEngine, false, "query @prefix(ex: \"urn:e8:\") { ex_Person(orderBy: \"ex_name\") { ex_name } }")));

				// updateSchema replaces the content stored under the same name, so afterwards the
				// schema has a Human type.
				aSchemas.updateSchema("people", GraphQLSchemas.read("""
					type Query { Human: [Human] }
					type Human @iri(value: "urn:e8:Person") { label: String @iri(value: "urn:e8:name") }
					"""));
				assertNotNull(aSchemas.getSchema("people").getObjectType("Human"));
				aSchemas.removeSchema("people");
				assertTrue(ImmutableList.copyOf(aSchemas.getSchemas()).isEmpty());
			}
			aTest.login();
		}
	}

	@SuppressWarnings("unchecked")
	private static Object data(final GraphQLEngine theEngine, final GraphQLQueryImpl theQuery) throws Exception {
		final ExecutionResult aResult = theEngine.execute(theQuery);
		assertTrue(aResult.getErrors().isEmpty(), aResult.getErrors().toString());
		return aResult.getData();
	}
}
