/*
 * Checks that rules kept in the schema graph produce inferred answers when a connection reads with
 * reasoning turned on. In each test the kernel runs in a fresh temporary home. The data is loaded
 * in one transaction over a plain connection, and a second connection then queries with the
 * "default" reasoning schema. The first test does this twice in one kernel, once with Stride off
 * and once with it on, and expects the SPARQL rule to yield the uncle and the SWRL rule to yield
 * the Fan. The second test sets the rewrite limit to 1 and expects the same uncle query to fail.
 */
package com.selrobex.drasator.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.QueryExecutionFailure;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the schema graph infer through a reasoning connection: SPARQL IF/THEN rules and SWRL rules (in RDF),
 * with the default reasoner and with Stride.
 */
public class RuleReasoningTest {

	/**
	 * The schema graph declares the properties and the class and holds both rules, while the
	 * default graph holds the facts. Worked: ann parent bob and bob brother carl give ann uncle
	 * carl; fay likes gil gives fay a Fan. The SWRL body and head are RDF lists of atoms, and :v
	 * and :w are typed swrl:Variable so they stand for variables rather than individuals.
	 */
	static final String DATA = """
		@prefix : <urn:e3:> .
		@prefix owl: <http://www.w3.org/2002/07/owl#> .
		@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .
		@prefix rule: <tag:drasator:api:rule:> .
		@prefix swrl: <http://www.w3.org/2003/11/swrl#> .
		<tag:drasator:api:context:schema> {
			:parent a owl:ObjectProperty . :brother a owl:ObjectProperty . :uncle a owl:ObjectProperty .
			:likes a owl:ObjectProperty . :Fan a owl:Class .
			[] a rule:SPARQLRule ; rule:content "PREFIX : <urn:e3:> IF { ?x :parent ?y . ?y :brother ?z } THEN { ?x :uncle ?z }" .
			[] a swrl:Imp ;
			   swrl:body ( [ a swrl:IndividualPropertyAtom ; swrl:propertyPredicate :likes ; swrl:argument1 :v ; swrl:argument2 :w ] ) ;
			   swrl:head ( [ a swrl:ClassAtom ; swrl:classPredicate :Fan ; swrl:argument1 :v ] ) .
			:v a swrl:Variable . :w a swrl:Variable .
		}
		:ann :parent :bob . :bob :brother :carl .
		:fay :likes :gil .
		""";

	/**
	 * JUnit injects a new empty directory for each test, which serves as the kernel's home.
	 */
	@TempDir
	Path mHome;

	@Test
	public void rulesInfer() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// The database name depends on the pass, so each reasoner setting gets its own
			// database inside the one kernel.
			for (boolean aStride : new boolean[] { false, true }) {
				final String aDb = aStride ? "e3stride" : "e3sl";
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, aDb).set(ReasoningOptions.STRIDE, aStride));
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.empty())) {
					aConn.begin();
					// TriG is parsed so that the statements keep their named graph; without it the
					// rules would not sit in the schema graph.
					aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
					aConn.commit();
				}
				aTest.login();

				// Only this connection sets REASONING_SCHEMA, so the inferred triples can appear
				// only here and not on the loading connection.
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
					// The database name is the assertion message, so a failure shows which pass
					// broke.
					assertEquals(Set.of("urn:e3:carl"), ReasoningLevelsTest.select(aConn, "select ?x { <urn:e3:ann> <urn:e3:uncle> ?x }"), aDb);
					assertEquals(Set.of("urn:e3:fay"), ReasoningLevelsTest.select(aConn, "select ?x { ?x a <urn:e3:Fan> }"), aDb);
				}
				aTest.login();
			}
		}
	}

	@Test
	public void strideFailsOverTheRewriteLimit() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// A limit of 1 is below what the uncle rule needs, so Stride must give up while
			// rewriting the query.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e3limit").set(ReasoningOptions.STRIDE, true)
			                               .set(ReasoningOptions.REWRITE_LIMIT, 1));
			try (DatabaseConnection aConn = aKernel.getConnection("e3limit", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
				aConn.commit();
			}
			aTest.login();

			// the rule's body alone has two triple patterns
			try (DatabaseConnection aConn = aKernel.getConnection("e3limit", Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
				final QueryExecutionFailure aFailure = assertThrows(QueryExecutionFailure.class,
				                                                   () -> ReasoningLevelsTest.select(aConn, "select ?x { <urn:e3:ann> <urn:e3:uncle> ?x }"));
				// Checking the text ties the failure to the limit rather than to some other
				// execution error, and the full message is shown if it does not match.
				assertTrue(aFailure.getMessage().contains("more than 1 triple patterns"), aFailure.getMessage());
			}
		}
	}
}
