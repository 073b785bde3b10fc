/*
 * Starts the embedded kernel in two ways. A child JVM builds it through the public builder with no
 * licence and must exit with status 1 and the licence message before printing "started".
 * TestKernel, in this JVM, writes a database, shuts down, starts again on the same home and finds
 * the data. Last, a kernel on a second home is asked to migrate from the first and refuses. JUnit
 * gives each test method fresh @TempDir homes.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The embedded kernel: the builder stops at the licence check without a key; behind it a kernel is initialized,
 * shut down and started again on the same home, and refuses to migrate from a home of its own format.
 */
public class DrasatorEmbeddedTest {

	/**
	 * Starts an embedded kernel as its users do.
	 */
	public static final class Embedded {
		/**
		 * Entry point of the child process; theArgs[0] is the home. AUTO_KERNEL_INIT makes
		 * create() start the kernel, and "started" is printed only if create() returns, so its
		 * absence in the parent's output shows the licence check stopped it.
		 */
		public static void main(final String[] theArgs) {
			final Drasator aDrasator = Drasator.builder()
			                                   .home(new File(theArgs[0]))
			                                   .set(DrasatorConfiguration.AUTO_KERNEL_INIT, true)
			                                   .create();
			System.out.println("started");
			aDrasator.shutdown();
		}
	}

	@TempDir
	Path mHome;

	@TempDir
	Path mOtherHome;

	@Test
	public void builderStopsAtTheLicenceCheck() throws Exception {
		// The child runs this JVM's own java binary with the same class path and native library
		// path, so it loads the same classes, and it exports java.base/sun.nio.ch to the
		// class-path code.
		final ProcessBuilder aBuilder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
		                                                   "-Djava.library.path=" + System.getProperty("java.library.path"),
		                                                   "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED",
		                                                   "-cp", System.getProperty("java.class.path"),
		                                                   Embedded.class.getName(), mHome.toString())
			.redirectErrorStream(true);
		// The child would otherwise inherit this process's environment; with the licence path
		// variable removed, an inherited setting cannot point it at a licence.
		aBuilder.environment().remove("DRASATOR_LICENSE_PATH");
		final Process aProcess = aBuilder.start();
		// Standard error is merged into standard output, and the output is read to its end before
		// waitFor, so the child cannot block on a full pipe while the parent waits; readAllBytes
		// returns once the child closes its output.
		final String aOutput = new String(aProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(aProcess.waitFor(60, TimeUnit.SECONDS));
		// The child's output is attached as the failure message, so a wrong exit status shows what
		// the child printed.
		assertEquals(1, aProcess.exitValue(), aOutput);
		assertTrue(aOutput.contains("A valid Drasator license was not found in " + mHome.toFile().getAbsolutePath()), aOutput);
		assertTrue(!aOutput.contains("started"), aOutput);
	}

	@Test
	public void restartFindsTheDatabases() throws Exception {
		final Statement aTriple = Values.statement(Values.iri("urn:k2:s"), Values.iri("urn:k2:p"), Values.literal("o"));
		// First start on the home: creates k2 and commits one triple, so there is durable data for
		// the restart to find.
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k2"));
			try (DatabaseConnection aConn = aKernel.getConnection("k2", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aTriple)));
				aConn.commit();
			}
			// Shutting down inside the block lets the test check isShutdown before the home is
			// reused; the try still closes the TestKernel afterwards.
			aTest.drasator().shutdown();
			assertTrue(aKernel.isShutdown());
		}

		// Second start on the same home: list must give only k2, and the ASK must find the
		// committed triple, so both the database and its data outlived the restart.
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			assertEquals(ImmutableList.of("k2"), ImmutableList.copyOf(aKernel.list()));
			try (DatabaseConnection aConn = aKernel.getConnection("k2", Options.empty());
			     BooleanQueryResult aResult = aConn.ask("ask { <urn:k2:s> <urn:k2:p> \"o\" }", "http://api.drasator.com/").execute()) {
				assertTrue(aResult.booleanValue());
			}
		}

		// a home of the current index format needs no migration: the kernel refuses it
		final DrasatorException aError = assertThrows(DrasatorException.class,
		                                              () -> TestKernel.start(mOtherHome.toFile(), Options.create().set(Option.create("migrate.from"), mHome.toFile())).close());
		assertTrue(aError.getMessage().contains("does not require migration"), aError.getMessage());
	}
}
