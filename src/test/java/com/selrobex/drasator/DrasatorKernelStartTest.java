/*
 * Starts a kernel with TestKernel on a fresh home and checks that it lists no databases. It then
 * creates one, commits one triple in a transaction and reads it back with a SELECT whose only row
 * must bind ?s and ?o to that triple's subject and object.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The kernel starts on a new home behind the licence check, given a licence the test makes.
 */
public class DrasatorKernelStartTest {

	@TempDir
	Path mHome;

	@Test
	public void startCreateAddQuery() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			assertTrue(aKernel.list().isEmpty());

			// The new database must be the only name in list, right after creation.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "kstart"));
			assertEquals(ImmutableList.of("kstart"), ImmutableList.copyOf(aKernel.list()));

			final Statement aTriple = Values.statement(Values.iri("urn:kstart:s"), Values.iri("urn:kstart:p"), Values.literal("o"));
			// begin, add and commit run on one connection; the connection is closed before the
			// query is run on another.
			try (DatabaseConnection aConn = aKernel.getConnection("kstart", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aTriple)));
				aConn.commit();
			}

			// closing a connection logs its user out
			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("kstart", Options.empty());
			     SelectQueryResult aResult = aConn.select("select ?s ?o { ?s <urn:kstart:p> ?o }").execute()) {
				// Exactly one row: hasNext is true before next and false after it.
				assertTrue(aResult.hasNext());
				final BindingSet aBinding = aResult.next();
				assertEquals(aTriple.subject(), aBinding.get("s"));
				assertEquals(aTriple.object(), aBinding.get("o"));
				assertFalse(aResult.hasNext());
			}
		}
	}
}
