package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Status and metrics of a kernel, its metrics reported through JMX, and a diagnostics report.
 */
public class KernelStatusMetricsTest {

	@TempDir
	Path mHome;

	@Test
	public void statusMetricsJmxDiagnostics() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(Metrics.METRICS_REPORTER, "jmx"))) {
			final Kernel aKernel = aTest.kernel();
			// native metrics reloaded on every read
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k14")
			                               .set(DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL, new Duration(0, TimeUnit.SECONDS)));
			try (DatabaseConnection aConn = aKernel.getConnection("k14", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri("urn:k14:s"), Values.iri("urn:k14:p"), Values.literal("o")))));
				aConn.commit();
				try (SelectQueryResult aResult = aConn.select("select * { ?s ?p ?o }").execute()) {
					assertTrue(aResult.hasNext());
				}
			}
			aTest.login();

			assertTrue(aKernel.isHealthy());
			assertTrue(aKernel.metrics().getNames().contains(MetricsNaming.Kernel.version()));
			final Map<String, Object> aStatus = assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> aKernel.currentStatus(true));
			assertTrue(aStatus.containsKey(MetricsNaming.Kernel.version()), aStatus.keySet().toString());
			// the size of the one transaction, one triple, as it is
			assertEquals(1.0, ((Map<?, ?>) aStatus.get(MetricsNaming.Database.txSize("k14"))).get("max"));
			assertTrue(aStatus.keySet().stream().anyMatch(theName -> theName.startsWith(MetricsNaming.Database.queries("k14"))), aStatus.keySet().toString());
			// without the databases' status only the server's is given
			final Map<String, Object> aServerStatus = aKernel.currentStatus(false);
			assertTrue(aServerStatus.containsKey(MetricsNaming.Kernel.version()));
			assertTrue(aServerStatus.keySet().stream().noneMatch(MetricsNaming::isDatabaseMetric), aServerStatus.keySet().toString());

			// the JMX reporter has the metrics as MBeans of the Drasator domain
			final MBeanServer aServer = ManagementFactory.getPlatformMBeanServer();
			final Set<ObjectName> aNames = aServer.queryNames(new ObjectName("Drasator:*"), null);
			final ObjectName aVersion = aNames.stream().filter(theName -> theName.toString().contains(MetricsNaming.Kernel.version())).findFirst()
			                                  .orElseThrow(() -> new AssertionError(aNames.toString()));
			assertEquals(aKernel.metrics().getGauges().get(MetricsNaming.Kernel.version()).getValue(), aServer.getAttribute(aVersion, "Value"));

			// a diagnostics report: the server's metrics and the databases' options
			final File aReport = aKernel.generateDiagnosticsReport(new DiagnosticsReport());
			try (ZipFile aZip = new ZipFile(aReport)) {
				final ZipEntry aMetrics = aZip.stream().filter(theEntry -> theEntry.getName().endsWith("serverMetrics.txt")).findFirst()
				                              .orElseThrow(() -> new AssertionError("no metrics in the report"));
				assertTrue(new String(aZip.getInputStream(aMetrics).readAllBytes(), StandardCharsets.UTF_8).contains(MetricsNaming.Kernel.version()));
				final ZipEntry aConfig = aZip.stream().filter(theEntry -> theEntry.getName().endsWith("db_configs/k14.txt")).findFirst()
				                             .orElseThrow(() -> new AssertionError("no options of the database in the report"));
				assertTrue(new String(aZip.getInputStream(aConfig).readAllBytes(), StandardCharsets.UTF_8).contains("k14"));
			}
			assertTrue(aReport.delete());
		}
		assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("Drasator:*"), null)
		                             .stream().anyMatch(theName -> theName.toString().contains(MetricsNaming.Kernel.version())));
	}
}
