/*
 * Builds a SPARQL test suite from query files, writes it to disk, reads it back and runs it over
 * HTTP. Three triples are loaded and a server is bound to a free loopback port. The creator runs
 * each query to record its result count, the writer saves the suite and the reader loads it, and
 * the runner compares each query's current results with the stored counts. The "*.rq" pattern
 * skips notes.txt, which is why the suite holds two tests, named after their files.
 */
package com.selrobex.drasator.api.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.drasator.stark.Values;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SPARQL test suites against the server: a suite made from query files by the creator (which records their result
 * counts), written, read back and run; a changed expectation fails.
 */
public class TestRunnerCreatorTest {

	/**
	 * Kernel home; kept apart from the suite folder so the pattern sees only the files written
	 * there.
	 */
	@TempDir
	Path mHome;

	/**
	 * Suite folder; the writer also puts the suite file here, named after the folder.
	 */
	@TempDir
	Path mSuite;

	@Test
	public void createWriteReadRun() throws Exception {
		Files.writeString(mSuite.resolve("people.rq"), "select ?s { ?s <urn:k15:p> ?o }", StandardCharsets.UTF_8);
		// Only urn:k15:b has the literal "b", and this ask is recorded with a result count of 1.
		Files.writeString(mSuite.resolve("any.rq"), "ask { ?s <urn:k15:p> \"b\" }", StandardCharsets.UTF_8);
		Files.writeString(mSuite.resolve("notes.txt"), "not a query", StandardCharsets.UTF_8);

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k15"));
			try (DatabaseConnection aConn = aKernel.getConnection("k15", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri("urn:k15:a"), Values.iri("urn:k15:p"), Values.literal("a")),
				                                           Values.statement(Values.iri("urn:k15:b"), Values.iri("urn:k15:p"), Values.literal("b")),
				                                           Values.statement(Values.iri("urn:k15:c"), Values.iri("urn:k15:p"), Values.literal("c")))));
				aConn.commit();
			}
			// Port 0 lets the OS choose a free port; the port actually bound is read back from
			// getAddress.
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try {
				// The credentials are the admin login that TestKernel sets up.
				final ConnectionConfiguration aConfig = ConnectionConfiguration.to("k15")
				                                                               .server("http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort() + "/")
				                                                               .credentials("admin", "admin");

				// RESULT_COUNT makes the creator run each query and record how many rows it gives:
				// people has 3 (a, b and c) and any has 1.
				final TestSuite aCreated = new TestCreator(aConfig, new com.selrobex.drasator.api.test.Test(), EnumSet.of(TestCreator.CreateOption.RESULT_COUNT))
					                           .create(mSuite, "*.rq");
				assertEquals(2, aCreated.count());
				new TestWriter().writeRecursively(aCreated);

				// The writer names the file after the folder it writes into; a folder "s1" gives
				// s1/s1.ttl.
				final TestSuite aRead = new TestReader().read(mSuite.resolve(mSuite.getFileName() + ".ttl"));
				// Each test is cast to the concrete Test type to reach resultCount, and tests are
				// keyed by name, which is the file name without ".rq".
				final Map<String, com.selrobex.drasator.api.test.Test> aTests = aRead.tests().stream().map(theTest -> (com.selrobex.drasator.api.test.Test) theTest)
				                                                                     .collect(Collectors.toMap(com.selrobex.drasator.api.test.Test::name, Function.identity()));
				assertEquals(3, aTests.get("people").resultCount());
				assertEquals(1, aTests.get("any").resultCount());

				final List<TestResult> aResults = new TestRunner(aConfig).run(aRead);
				assertEquals(2, aResults.size());
				// On failure the message prints every result, showing which test failed and why.
				assertTrue(aResults.stream().allMatch(theResult -> theResult.type() == TestResultType.PASSED), aResults.toString());

				// a test whose results differ from its expectation fails
				aTests.get("people").setResultCount(2);
				// The map holds the same test objects that aRead holds, so this run compares an
				// expected 2 with the actual 3.
				final List<TestResult> aFailed = new TestRunner(aConfig).run(aRead);
				assertEquals(TestResultType.FAILED_CORRECTNESS, aFailed.stream().filter(theResult -> theResult.test().name().equals("people"))
				                                                       .findFirst().orElseThrow().type());
			}
			finally {
				// Stopped in finally so the port is closed even after a failed assertion, and
				// before the kernel's close.
				aServer.stop();
			}
		}
	}
}
