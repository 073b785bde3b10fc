/*
 * Checks that stored queries survive a round trip through RDF. Two queries are turned into
 * statements, the statements are merged into one graph, and reading that graph must give back both
 * queries, told apart by name. One query sets the descriptive, sharing, reasoning and annotation
 * fields. The other sets only the trigger fields, so the test also checks the defaults read back
 * for fields left unset.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import org.junit.jupiter.api.Test;

public class StoredQueryIOTest {

	@Test
	public void storedQueriesAreKeptAsRDF() {
		// Every optional field is set except the trigger ones, so equality after the round trip
		// covers description, sharing, reasoning and the annotation.
		final StoredQuery aQuery = ImmutableStoredQuery.builder()
		                                               .name("people")
		                                               .description("all the people")
		                                               .database("db1")
		                                               .creator("alice")
		                                               .query("select * { ?s a <urn:Person> }")
		                                               .shared(true)
		                                               .reasoning(true)
		                                               .annotation(Values.iri("urn:tag"), Values.literal("demo"))
		                                               .build();
		// No description, reasoning or schema is given; schedule 60 and limit 10 must read back
		// unchanged.
		final StoredQuery aTrigger = ImmutableStoredQuery.builder()
		                                                 .name("changes")
		                                                 .database("db1")
		                                                 .creator("bob")
		                                                 .query("select ?s { ?s ?p ?o }")
		                                                 .trigger(true)
		                                                 .triggerSchedule(60)
		                                                 .triggerLimit(10)
		                                                 .build();

		final Set<Statement> aGraph = StoredQueryIO.toRDF(aQuery);
		// The set returned by toRDF must be mutable because addAll is called on it; reading one
		// mixed graph tests that fromRDF groups statements by query.
		aGraph.addAll(StoredQueryIO.toRDF(aTrigger));

		final List<StoredQuery> aRead = StoredQueryIO.fromRDF(aGraph);
		assertEquals(2, aRead.size());
		final StoredQuery aPeople = aRead.stream().filter(q -> q.getName().equals("people")).findFirst().orElseThrow();
		// Whole-object equality is the only check on the annotation, since no getter for it is
		// asserted.
		assertEquals(aQuery, aPeople);
		assertEquals("all the people", aPeople.getDescription());
		assertEquals("db1", aPeople.getDatabase());
		assertEquals("alice", aPeople.getCreator());
		assertTrue(aPeople.isShared());
		assertTrue(aPeople.isReasoning());
		// No schema was set, yet with reasoning on it reads back as Schemas.DEFAULT.
		assertEquals(Schemas.DEFAULT, aPeople.getSchema());
		assertFalse(aPeople.isTrigger());

		final StoredQuery aChanges = aRead.stream().filter(q -> q.getName().equals("changes")).findFirst().orElseThrow();
		assertTrue(aChanges.isTrigger());
		assertEquals(60, aChanges.getTriggerSchedule());
		assertEquals(10, aChanges.getTriggerLimit());
		assertFalse(aChanges.isReasoning());
		// With reasoning off and no schema set, the schema reads back as Schemas.NULL, not
		// DEFAULT.
		assertEquals(Schemas.NULL, aChanges.getSchema());
	}
}
