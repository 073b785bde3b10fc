/*
 * Checks a reasoning connection's reasoner on a small schema in which Dog is under Animal and Cat
 * is disjoint with Dog. It checks consistency, an explanation, the exported schema and the schema
 * version. add writes TriG through a plain connection in one committed transaction. reasoning
 * opens a connection with the "default" reasoning schema, and statements flattens proofs into
 * plain triples. The order matters: the version is captured first, then compared after a data
 * change and after a schema change. rex is made a Cat only at the end, because that makes the
 * database inconsistent for everything after.
 */
package com.selrobex.drasator.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.OWL;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the reasoner of a reasoning connection: the consistency of a consistent database and of an
 * inconsistent one, the explanation of an inference and of the inconsistency, the schema export, and the schema
 * version (the schema version service), which changes with the schema and not with the data.
 */
public class ConsistencyExplanationTest {

	/**
	 * These IRIs match the TriG written by the test, so explanation and schema results compare
	 * directly with them.
	 */
	static final IRI REX = Values.iri("urn:e5:rex"), DOG = Values.iri("urn:e5:Dog"), CAT = Values.iri("urn:e5:Cat"),
		ANIMAL = Values.iri("urn:e5:Animal");

	/**
	 * Reads the version of the schema named "default" through the schema service, bound to ?x so
	 * that ReasoningLevelsTest.select can collect it.
	 */
	static final String VERSION = "select ?x { service <tag:drasator:api:schema:service> { [] <tag:drasator:api:schema:schema> \"default\" ; <tag:drasator:api:schema:version> ?x } }";

	@TempDir
	Path mHome;

	@Test
	public void consistencyExplanationsSchemaAndVersions() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Schema versioning is switched on for this database because the test compares version
			// values.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e5").set(ReasoningOptions.ENABLE_SCHEMA_VERSIONING, true)
			                                      .set(ReasoningOptions.PRECOMPUTE_NON_EMPTY_TERMS, false));
			// Triples inside the schema context graph form the schema; :rex a :Dog goes to the
			// default graph as data.
			add(aTest, """
				@prefix : <urn:e5:> .
				@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
				@prefix owl: <http://www.w3.org/2002/07/owl#> .
				<tag:drasator:api:context:schema> { :Dog rdfs:subClassOf :Animal . :Cat owl:disjointWith :Dog . }
				:rex a :Dog .
				""");

			final String aVersion;
			try (DatabaseConnection aConn = reasoning(aKernel)) {
				final ConnectableReasonerConnection aReasoner = aConn.as(ConnectableReasonerConnection.class).orElseThrow();
				// Consistent here because rex is only a Dog.
				assertTrue(aReasoner.isConsistent(List.of(Contexts.LOCAL)));

				final Set<Statement> aSchema = new HashSet<>();
				aReasoner.getSchema().forEach(aSchema::add);
				assertTrue(aSchema.contains(Values.statement(DOG, RDFS.SUBCLASSOF, ANIMAL)), aSchema.toString());
				// Both orientations are accepted because disjointness is symmetric and the export
				// may state it either way.
				assertTrue(aSchema.contains(Values.statement(CAT, OWL.DISJOINTWITH, DOG)) || aSchema.contains(Values.statement(DOG, OWL.DISJOINTWITH, CAT)), aSchema.toString());

				// The inference rex a Animal rests on exactly two statements: the asserted type
				// and the subclass axiom.
				final Set<Statement> aReasons = statements(aReasoner.getExplainer().explain(Axioms.fromStatements(Values.statement(REX, RDF.TYPE, ANIMAL)), Options.empty()));
				assertEquals(Set.of(Values.statement(REX, RDF.TYPE, DOG), Values.statement(DOG, RDFS.SUBCLASSOF, ANIMAL)), aReasons);

				// The query yields one value, so the first element of the sorted set is the
				// version.
				aVersion = ReasoningLevelsTest.select(aConn, VERSION).iterator().next();

				// the classes of the schema, from the reasoner
				assertTrue(ReasoningLevelsTest.select(aConn, "select ?x { ?x a <http://www.w3.org/2002/07/owl#Class> }")
				                              .containsAll(Set.of(DOG.toString(), CAT.toString(), ANIMAL.toString())));
			}
			aTest.login();

			// data outside the schema leaves the version, a schema change makes a new one
			add(aTest, "<urn:e5:tom> a <urn:e5:Animal> .");
			try (DatabaseConnection aConn = reasoning(aKernel)) {
				// Only a data triple was added, so the version must be unchanged.
				assertEquals(Set.of(aVersion), ReasoningLevelsTest.select(aConn, VERSION));
			}
			aTest.login();
			// Adding a subclass axiom to the schema graph must produce a different version.
			add(aTest, "<tag:drasator:api:context:schema> { <urn:e5:Puppy> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:e5:Dog> }");
			try (DatabaseConnection aConn = reasoning(aKernel)) {
				assertNotEquals(Set.of(aVersion), ReasoningLevelsTest.select(aConn, VERSION));
			}
			aTest.login();

			// rex typed as a Cat clashes with the disjointness of Cat and Dog.
			add(aTest, "<urn:e5:rex> a <urn:e5:Cat> .");
			try (DatabaseConnection aConn = reasoning(aKernel)) {
				final ConnectableReasonerConnection aReasoner = aConn.as(ConnectableReasonerConnection.class).orElseThrow();
				assertFalse(aReasoner.isConsistent(List.of(Contexts.LOCAL)));

				final Set<Statement> aReasons = statements(aReasoner.getExplainer().explain(DrasatorExplainer.INCONSISTENCY, Options.empty()));
				// containsAll rather than equality, since an explanation may carry more statements
				// than these.
				assertTrue(aReasons.containsAll(Set.of(Values.statement(REX, RDF.TYPE, DOG), Values.statement(REX, RDF.TYPE, CAT))), aReasons.toString());
				assertTrue(aReasons.contains(Values.statement(CAT, OWL.DISJOINTWITH, DOG)), aReasons.toString());
			}
			aTest.login();
		}
	}

	private static DatabaseConnection reasoning(final Kernel theKernel) throws Exception {
		return theKernel.getConnection("e5", Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"));
	}

	/**
	 * Rebuilds each statement from subject, predicate and object only, dropping any graph. A
	 * statement asserted in a named graph then equals the three-argument statement built in the
	 * assertions.
	 */
	private static Set<Statement> statements(final Iterable<Proof> theProofs) {
		final Set<Statement> aStatements = new HashSet<>();
		for (Proof aProof : theProofs) {
			aProof.getStatements().forEach(aStmt -> aStatements.add(Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object())));
		}
		return aStatements;
	}

	private static void add(final TestKernel theTest, final String theTrig) throws Exception {
		try (DatabaseConnection aConn = theTest.kernel().getConnection("e5", Options.empty())) {
			aConn.begin();
			// The whole TriG text is parsed and added in one transaction, so schema and data land
			// together.
			aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(theTrig.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
			aConn.commit();
		}
		theTest.login();
	}
}
