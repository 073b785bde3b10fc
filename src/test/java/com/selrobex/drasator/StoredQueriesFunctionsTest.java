/*
 * Runs stored queries and stored functions end to end on one kernel. It commits two triples,
 * stores a query and loads a function, calls both from SPARQL on a new connection, then removes
 * both and checks that lookups fail. Admin is logged in again after each connection is closed,
 * because closing a connection logs its user out and the registry calls below need a logged-in
 * user.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Streams;

/**
 * Stored queries and stored functions of a kernel: added, listed, run in a query, removed.
 */
public class StoredQueriesFunctionsTest {

	/**
	 * JUnit creates a new empty directory for each test and deletes it afterwards; it is the
	 * kernel home, so every run starts with no databases, queries or functions.
	 */
	@TempDir
	Path mHome;

	/**
	 * Binds the set of values one variable takes, so duplicate rows collapse and row order does
	 * not matter; the result is read fully before try-with-resources closes it.
	 */
	private static Set<Value> column(final DatabaseConnection theConn, final String theQuery, final String theVar) throws Exception {
		try (SelectQueryResult aResult = theConn.select(theQuery).execute()) {
			return aResult.stream().map(theBinding -> theBinding.<Value>get(theVar)).collect(Collectors.toSet());
		}
	}

	@Test
	public void addListRunRemove() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k10"));
			try (DatabaseConnection aConn = aKernel.getConnection("k10", Options.empty())) {
				aConn.begin();
				// The ?v values 2 and 5 are what the function checks below expect doubled, to 4
				// and 10.
				aConn.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(Values.iri("urn:k10:a"), Values.iri("urn:k10:p"), Values.literal(2, Datatype.INTEGER)),
				                                                    Values.statement(Values.iri("urn:k10:b"), Values.iri("urn:k10:p"), Values.literal(5, Datatype.INTEGER)))));
				aConn.commit();
			}
			// The connection closed above logged admin out, so the stored query calls need a new
			// login.
			aTest.login();

			final StoredQueries aQueries = aKernel.getStoredQueries();
			aQueries.add(ImmutableStoredQuery.builder().name("values").database("k10").creator("admin")
			                                 .query("select ?s ?v { ?s <urn:k10:p> ?v }").build());
			// The listing is filtered to database k10; "values" is the only query stored there.
			assertEquals(ImmutableList.of("values"), Streams.stream(aQueries.list(Optional.of("k10"))).map(StoredQuery::getName).collect(Collectors.toList()));
			// a stored query over a database that does not exist is refused
			assertThrows(DrasatorException.class, () -> aQueries.add(ImmutableStoredQuery.builder().name("other").database("nodb").creator("admin")
			                                                                           .query("select * {}").build()));

			final StoredFunctions aFunctions = aKernel.getStoredFunctions();
			// Function text is parsed by load; this definition yields exactly one registered
			// function.
			aFunctions.load("FUNCTION <urn:k10:twice>(?x) { ?x * 2 }");
			assertEquals(1, ImmutableList.copyOf(aFunctions).size());

			try (DatabaseConnection aConn = aKernel.getConnection("k10", Options.empty())) {
				// The service IRI names the stored query "values"; the vars predicate binds ?s to
				// the stored query's ?s, giving the subjects a and b.
				assertEquals(ImmutableSet.of(Values.iri("urn:k10:a"), Values.iri("urn:k10:b")), column(aConn, "select ?s { service <query://values> { [] <tag:drasator:api:sqs:vars> ?s } }", "s"));
				// Traced: 2 * 2 = 4 and 5 * 2 = 10; a set is compared, so row order does not
				// matter.
				assertEquals(ImmutableSet.of(Values.literal(4, Datatype.INTEGER), Values.literal(10, Datatype.INTEGER)),
				             column(aConn, "select (<urn:k10:twice>(?v) as ?w) { ?s <urn:k10:p> ?v }", "w"));
			}
			// Closing this second connection logged admin out again.
			aTest.login();

			aQueries.remove("values");
			// The full iterator is empty, not just k10's listing, because "values" was the only
			// stored query.
			assertFalse(aQueries.iterator().hasNext());
			// After removal, a lookup by name throws rather than returning an empty result.
			assertThrows(DrasatorException.class, () -> aQueries.get("values"));
			// A function is removed by its IRI written without angle brackets.
			aFunctions.remove("urn:k10:twice");
			assertFalse(aFunctions.iterator().hasNext());
			assertThrows(DrasatorException.class, () -> aFunctions.get("urn:k10:twice"));
		}
	}
}
