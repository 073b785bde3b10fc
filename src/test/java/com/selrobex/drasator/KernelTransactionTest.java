package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * RDF data added and removed in transactions of a kernel connection: commit keeps the changes, rollback none.
 */
public class KernelTransactionTest {

	@TempDir
	Path mHome;

	private static boolean contains(final DatabaseConnection theConn, final Statement theStmt) throws Exception {
		try (BooleanQueryResult aResult = theConn.ask("ask { <" + theStmt.subject() + "> <" + theStmt.predicate() + "> ?o }", "urn:k9:").execute()) {
			return aResult.booleanValue();
		}
	}

	@Test
	public void addRemoveCommitRollback() throws Exception {
		final Statement aFirst = Values.statement(Values.iri("urn:k9:a"), Values.iri("urn:k9:p"), Values.literal("1"));
		final Statement aSecond = Values.statement(Values.iri("urn:k9:b"), Values.iri("urn:k9:p"), Values.literal("2"));
		final Statement aThird = Values.statement(Values.iri("urn:k9:c"), Values.iri("urn:k9:q"), Values.literal("3"));

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k9"));
			try (DatabaseConnection aConn = aKernel.getConnection("k9", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aFirst, aSecond)));
				aConn.commit();
				assertEquals(2, aConn.size());

				// a rolled-back transaction leaves nothing: neither its additions nor its removals
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aThird)));
				aConn.remove(MemoryStatementSource.of(ImmutableList.of(aFirst)));
				assertTrue(contains(aConn, aThird));
				assertFalse(contains(aConn, aFirst));
				aConn.rollback();
				assertEquals(2, aConn.size());
				assertTrue(contains(aConn, aFirst));
				assertFalse(contains(aConn, aThird));

				aConn.begin();
				aConn.remove(MemoryStatementSource.of(ImmutableList.of(aFirst)));
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aThird)));
				aConn.commit();
				assertEquals(2, aConn.size());
				assertFalse(contains(aConn, aFirst));
				assertTrue(contains(aConn, aThird));
			}
		}
	}

	/**
	 * Clearing a graph needs a transaction that declared write intent: a read transaction, or none, is refused and
	 * leaves the graph as it was.
	 */
	@Test
	public void clearGraphNeedsWriteTransaction() throws Exception {
		final Statement aInGraph = Values.statement(Values.iri("urn:k9:a"), Values.iri("urn:k9:p"), Values.literal("1"), Values.iri("urn:k9:g"));

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k9"));
			try (DatabaseConnection aConn = aKernel.getConnection("k9", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aInGraph)));
				aConn.commit();

				assertThrows(DatabaseException.class, () -> aConn.clearContext(aInGraph.context()));

				aConn.beginRead();
				assertThrows(DatabaseException.class, () -> aConn.clearContext(aInGraph.context()));
				aConn.commit();
				assertEquals(1, aConn.size());
			}
		}
	}
}
