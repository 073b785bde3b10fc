/*
 * Drives a single kernel through the life of one database: a bulk load at creation, a query, and a
 * drop, reading the metrics registry after each step. The data file and the kernel home live in
 * separate temporary directories. Synchronous event dispatch makes each kernel event update the
 * gauges before the call that raised it returns, so the assertions read them at once without
 * waiting.
 */
package com.drasator.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import com.codahale.metrics.Gauge;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The KG metrics module, with updates on database creation set on the server (and kernel events handled as
 * they happen), computes the gauges of a
 * database bulk-loaded at its creation (take, connected nodes, instances per class and their sum, last update),
 * measures the reach of a query when it ends, and removes the database's gauges when it is dropped.
 */
public class KGMetricsTest {

	@TempDir
	Path mHome;

	@TempDir
	Path mData;

	@Test
	public void gaugesOfADatabase() throws Exception {
		final Path aFile = mData.resolve("data.ttl");
		// The file holds five statements, two Person instances and one City instance, and the take
		// gauge below is expected to show those five.
		Files.writeString(aFile, """
			@prefix : <urn:kg:> .
			:a a :Person ; :knows :b . :b a :Person . :c a :City ; :name "C" .
			""", StandardCharsets.UTF_8);

		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(KGMetricsOptions.UPDATE_ON_CREATE, true)
		                                                                                     .set(DrasatorConfiguration.EVENT_DISPATCH_ASYNC, false))) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "kg"), true, thePath -> null, aFile);

			final Map<String, Gauge> aGauges = aKernel.metrics().getGauges();
			// The set of gauge names is the failure message, so a missing or renamed gauge shows
			// what was registered instead.
			assertEquals(5L, ((Number) aGauges.get(KGMetrics.Naming.take("kg")).getValue()).longValue(), aGauges.keySet().toString());
			assertEquals(3L, ((Number) aGauges.get(KGMetrics.Naming.cn("kg")).getValue()).longValue());
			// the instances of each class, from the class frequencies of the index
			assertTrue(aGauges.keySet().containsAll(Set.of(KGMetrics.Naming.ce("kg", "urn:kg:Person"), KGMetrics.Naming.ce("kg", "urn:kg:City"),
			                                               KGMetrics.Naming.ce("kg", "sum"))), aGauges.keySet().toString());
			assertTrue(aGauges.containsKey(KGMetrics.Naming.lastUpdated()));

			try (DatabaseConnection aConn = aKernel.getConnection("kg", Options.empty());
			     SelectQueryResult aResult = aConn.select("select ?s { ?s a <urn:kg:Person> }").execute()) {
				assertTrue(aResult.hasNext());
				// The result is read to its end before it closes, since the reach is measured when
				// the query ends.
				aResult.forEachRemaining(theBinding -> {});
			}
			aTest.login();
			// Only a positive reach is required, the query having returned at least one binding.
			assertTrue(((Number) aKernel.metrics().getGauges().get(KGMetrics.Naming.reachCardinality("kg")).getValue()).longValue() > 0,
			           aKernel.metrics().getGauges().keySet().toString());

			aKernel.drop("kg");
			// The trailing dot keeps the prefix test to names under this database's base, not
			// those of another base that merely starts with the same characters.
			assertFalse(aKernel.metrics().getNames().stream().anyMatch(theName -> theName.startsWith(KGMetrics.Naming.base("kg") + ".")));
		}
	}
}
