/*
 * For each reasoning type it creates a database named "e1" plus the lowercase type name, with that
 * type and an extra schema "pets" bound to graph urn:e1:petschema. It loads DATA and queries once
 * through the "default" schema and once through "pets". Two flags derived from the type decide
 * which inferences are expected, so one loop covers all five levels. directTypes is a separate
 * single-database case. select is also used by the other reasoning tests in this package.
 */
package com.selrobex.drasator.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries over a database with a schema, through a connection with reasoning, answer what each reasoning level
 * infers: subclasses at every level, inverses in QL and RL, transitivity and conjunctions in RL and EL, all in SL; a
 * named schema answers with its own graph's axioms.
 */
public class ReasoningLevelsTest {

	/**
	 * The schema context holds the default schema; petschema holds only the Companion axiom. The
	 * remaining triples are plain data that the queries reason over.
	 */
	static final String DATA = """
		@prefix : <urn:e1:> .
		@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
		@prefix owl: <http://www.w3.org/2002/07/owl#> .
		<tag:drasator:api:context:schema> {
			:Dog rdfs:subClassOf :Animal .
			:hasOwner owl:inverseOf :owns .
			:ancestor a owl:TransitiveProperty .
			[ owl:intersectionOf ( :Dog :Pet ) ] rdfs:subClassOf :DomesticDog .
		}
		<urn:e1:petschema> { :Dog rdfs:subClassOf :Companion . }
		:rex a :Dog , :Pet ; :hasOwner :ann .
		:a :ancestor :b . :b :ancestor :c .
		""";

	@TempDir
	Path mHome;

	@Test
	public void queriesAnswerWhatEachLevelInfers() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Each type gets its own database, so the levels never share data or schema.
			for (ReasoningType aType : new ReasoningType[] { ReasoningType.RDFS, ReasoningType.QL, ReasoningType.RL, ReasoningType.EL, ReasoningType.SL }) {
				final String aDb = "e1" + aType.name().toLowerCase();
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, aDb).set(ReasoningOptions.REASONING_TYPE, aType)
				                               .set(ReasoningOptions.SCHEMAS, Set.of(new SchemaGraph("pets", Values.iri("urn:e1:petschema")))));
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.empty())) {
					aConn.begin();
					aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
					aConn.commit();
				}
				aTest.login();

				// Inverse properties are expected only for QL, RL and SL: ann owns rex is inferred
				// from rex hasOwner ann.
				final boolean aInverse = aType == ReasoningType.QL || aType == ReasoningType.RL || aType == ReasoningType.SL;
				// Transitivity and the Dog-and-Pet intersection are expected for RL, EL and SL.
				final boolean aTransitiveAndConjunction = aType != ReasoningType.RDFS && aType != ReasoningType.QL;
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
					assertEquals(Set.of("urn:e1:rex"), select(aConn, "select ?x { ?x a <urn:e1:Animal> }"), aType.name());
					assertEquals(aInverse ? Set.of("urn:e1:rex") : Set.of(), select(aConn, "select ?x { <urn:e1:ann> <urn:e1:owns> ?x }"), aType.name());
					// Without transitivity only the asserted b comes back; with it, c is reached
					// through b.
					assertEquals(aTransitiveAndConjunction ? Set.of("urn:e1:b", "urn:e1:c") : Set.of("urn:e1:b"),
					             select(aConn, "select ?x { <urn:e1:a> <urn:e1:ancestor> ?x }"), aType.name());
					assertEquals(aTransitiveAndConjunction ? Set.of("urn:e1:rex") : Set.of(),
					             select(aConn, "select ?x { ?x a <urn:e1:DomesticDog> }"), aType.name());
					// Companion comes only from petschema, so the default schema never infers it.
					assertEquals(Set.of(), select(aConn, "select ?x { ?x a <urn:e1:Companion> }"), aType.name());
				}
				aTest.login();

				// a named schema has a reasoner of its own: its graph's axioms, not the default schema's
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.create().set(ConnectionContext.REASONING_SCHEMA, "pets"))) {
					assertEquals(Set.of(), select(aConn, "select ?x { ?x a <urn:e1:Animal> }"), aType.name());
					assertEquals(Set.of("urn:e1:rex"), select(aConn, "select ?x { ?x a <urn:e1:Companion> }"), aType.name());
				}
				aTest.login();
			}
		}
	}

	/**
	 * The direct types of an individual whose non-type class has a parent deeper than its other parent.
	 */
	@Test
	public void directTypes() throws Exception {
		// i is typed A and B; X and Y are ancestors of B and so are not direct types. C is a
		// subclass of A and B, not a type of i.
		final String aData = """
			@prefix : <urn:e1:> .
			@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
			<tag:drasator:api:context:schema> { :B rdfs:subClassOf :Y . :Y rdfs:subClassOf :X . :C rdfs:subClassOf :A , :B . }
			:i a :A , :B .
			""";
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e1types"));
			try (DatabaseConnection aConn = aKernel.getConnection("e1types", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(aData.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
				aConn.commit();
			}
			aTest.login();

			try (DatabaseConnection aConn = aKernel.getConnection("e1types", Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
				// Uses the Sesame directType predicate; the expected answer is exactly A and B.
				assertEquals(Set.of("urn:e1:A", "urn:e1:B"), select(aConn, "select ?x { <urn:e1:i> <http://www.openrdf.org/schema/sesame#directType> ?x }"));
			}
		}
	}

	/**
	 * Collects the lexical form of ?x from each row into a sorted set, so duplicate rows collapse
	 * and order doesn't matter. Queries passed in must bind ?x.
	 */
	static Set<String> select(final DatabaseConnection theConn, final String theQuery) throws Exception {
		final Set<String> aValues = new TreeSet<>();
		try (SelectQueryResult aResult = theConn.select(theQuery).execute()) {
			aResult.forEachRemaining(aBinding -> aValues.add(aBinding.value("x").map(Value::lex).orElse(null)));
		}
		return aValues;
	}
}
