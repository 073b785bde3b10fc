/*
 * Checks that a reasoning connection infers owl:sameAs at two equality reasoning levels, one
 * database per level in the same kernel. For each level the loop creates the database, loads the
 * TriG data in one transaction, then reopens a connection with a reasoning schema and compares
 * query answers. The first two queries must give the same answers at both levels. The third shows
 * that only FULL derives m1 = m2 from the functional property hasMother. It holds because d has
 * two mothers.
 */
package com.selrobex.drasator.reasoning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The owl:sameAs reasoning through a reasoning connection: with equality reasoning ON the closure of the
 * owl:sameAs triples (and the statements of every equal individual), with FULL also the equalities a functional
 * property implies.
 */
public class SameAsReasoningTest {

	/**
	 * The schema graph declares hasMother functional. The default graph holds a sameAs chain
	 * a→b→c, a name on a only, and two mothers of d.
	 */
	static final String DATA = """
		@prefix : <urn:e4:> .
		@prefix owl: <http://www.w3.org/2002/07/owl#> .
		<tag:drasator:api:context:schema> {
			:hasMother a owl:FunctionalProperty , owl:ObjectProperty .
		}
		:a owl:sameAs :b . :b owl:sameAs :c .
		:a :name "x" .
		:d :hasMother :m1 , :m2 .
		""";

	@TempDir
	Path mHome;

	@Test
	public void sameAsInfers() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			for (EqualityReasoningLevel aLevel : new EqualityReasoningLevel[] { EqualityReasoningLevel.ON, EqualityReasoningLevel.FULL }) {
				// The name carries the level, "e4on" or "e4full", so the two databases created in
				// the same kernel never clash.
				final String aDb = "e4" + aLevel.name().toLowerCase();
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, aDb).set(DatabaseOptions.EQUALITY_REASONING, aLevel));
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.empty())) {
					aConn.begin();
					aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
					aConn.commit();
				}
				aTest.login();

				// REASONING_SCHEMA makes this connection a reasoning one; the first connection had
				// none, so it saw only the asserted triples.
				try (DatabaseConnection aConn = aKernel.getConnection(aDb, Options.create().set(ConnectionContext.REASONING_SCHEMA, "default"))) {
					// The closure is symmetric, transitive and reflexive, so c is equal to a, b
					// and itself although only a→b and b→c were asserted.
					assertEquals(Set.of("urn:e4:a", "urn:e4:b", "urn:e4:c"),
					             ReasoningLevelsTest.select(aConn, "select ?x { <urn:e4:c> <http://www.w3.org/2002/07/owl#sameAs> ?x }"), aDb);
					// The name is stated on a only and reaches c through the equality.
					assertEquals(Set.of("x"), ReasoningLevelsTest.select(aConn, "select ?x { <urn:e4:c> <urn:e4:name> ?x }"), aDb);
					// With FULL, two values of the functional hasMother for d make m1 and m2
					// equal. With ON, m1 is equal only to itself.
					assertEquals(aLevel == EqualityReasoningLevel.FULL ? Set.of("urn:e4:m1", "urn:e4:m2") : Set.of("urn:e4:m1"),
					             ReasoningLevelsTest.select(aConn, "select ?x { <urn:e4:m1> <http://www.w3.org/2002/07/owl#sameAs> ?x }"), aDb);
				}
				aTest.login();
			}
		}
	}
}
