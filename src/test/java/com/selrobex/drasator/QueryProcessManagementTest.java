package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Running queries listed and killed, processes (an open transaction) listed and cancelled, through the kernel's
 * admin connection.
 */
public class QueryProcessManagementTest {

	@TempDir
	Path mHome;

	@Test
	@Timeout(120)
	public void listKillQueriesCancelProcesses() throws Exception {
		final ExecutorService aExecutor = Executors.newSingleThreadExecutor();
		// the thread is made before any login: it inherits no user of this thread
		aExecutor.submit(() -> null).get();
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k11"));
			final List<Statement> aData = Lists.newArrayList();
			for (int i = 0; i < 40; i++) {
				aData.add(Values.statement(Values.iri("urn:k11:s" + i), Values.iri("urn:k11:p"), Values.literal("o" + i)));
			}
			try (DatabaseConnection aConn = aKernel.getConnection("k11", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(aData));
				aConn.commit();
			}
			aTest.login();
			final AdminConnection aAdmin = new KernelAdminConnection(aKernel);

			// a query that runs for long (a five-way product filtered row by row) until it is killed
			final Future<?> aRunning = aExecutor.submit(() -> {
				aTest.login();
				try (DatabaseConnection aConn = aKernel.getConnection("k11", Options.empty());
				     SelectQueryResult aResult = aConn.select("select (count(*) as ?n) { ?a ?p ?b . ?c ?p ?d . ?e ?p ?f . ?g ?p ?h . ?i ?p ?j "
				                                              + "filter(strlen(concat(?b, ?d, ?f, ?h, ?j)) > 0) }").execute()) {
					return aResult.hasNext();
				}
			});
			List<QueryInfo> aQueries = List.of();
			while (aQueries.isEmpty() && !aRunning.isDone()) {
				aQueries = aAdmin.getQueryManager().getAllQueries().stream().filter(theQuery -> theQuery.getQuery().contains("count")).collect(Collectors.toList());
				Thread.sleep(50);
			}
			assertEquals(1, aQueries.size(), "the query ended before it was listed");
			final QueryInfo aQuery = aQueries.get(0);
			assertEquals("k11", aQuery.getDBName());
			assertEquals(aQuery.getQuery(), aAdmin.getQueryManager().getQuery(aQuery.getID()).getQuery());
			aAdmin.getQueryManager().killQuery(aQuery.getID());
			assertThrows(ExecutionException.class, () -> aRunning.get(60, TimeUnit.SECONDS));
			assertTrue(aAdmin.getQueryManager().getAllQueries().stream().noneMatch(theQuery -> theQuery.getID().equals(aQuery.getID())));
			assertThrows(DrasatorException.class, () -> aAdmin.getQueryManager().killQuery("no-such-query"));

			// an open transaction is a process; cancelling it ends the transaction
			try (DatabaseConnection aConn = aKernel.getConnection("k11", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri("urn:k11:x"), Values.iri("urn:k11:p"), Values.literal("x")))));
				final List<ProcessInfo> aProcesses = aAdmin.getProcessManager().getAllProcesses().stream()
				                                           .filter(theProcess -> theProcess.getType() == ProcessType.Transaction && "k11".equals(theProcess.getDBName()))
				                                           .collect(Collectors.toList());
				assertEquals(1, aProcesses.size(), aProcesses.toString());
				aAdmin.getProcessManager().cancelProcess(aProcesses.get(0).getID());
				assertThrows(Exception.class, aConn::commit);
			}
			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("k11", Options.empty())) {
				assertEquals(40, aConn.size());
			}
		}
		finally {
			aExecutor.shutdownNow();
		}
	}
}
