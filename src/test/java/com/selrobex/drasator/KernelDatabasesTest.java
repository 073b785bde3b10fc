/*
 * Starts one kernel on a temporary home, with a second temporary directory for the Turtle and TriG
 * source files. It creates an empty database and one loaded from both files, then takes the loaded
 * one offline, renames it and brings it online again, and drops the empty one. Each connection
 * closed, or refused, is followed by aTest.login(), so the next admin call has a user again.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.Values;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Databases of a kernel: created empty and from RDF files, listed, taken offline and online, renamed, dropped.
 */
public class KernelDatabasesTest {

	@TempDir
	Path mHome;

	@TempDir
	Path mFiles;

	@Test
	public void createListOfflineRenameDrop() throws Exception {
		final Path aTurtle = mFiles.resolve("data.ttl");
		// Three triples: :a :p :b and :a :p :c from the comma, and :b :p "x".
		Files.write(aTurtle, ("@prefix : <urn:k4:> .\n:a :p :b , :c .\n:b :p \"x\" .\n").getBytes(StandardCharsets.UTF_8));
		final Path aTrig = mFiles.resolve("data.trig");
		// One triple in the named graph g, so the loaded database holds 3 + 1 = 4 statements
		// across the default and named graphs.
		Files.write(aTrig, ("<urn:k4:g> { <urn:k4:d> <urn:k4:q> 1 }\n").getBytes(StandardCharsets.UTF_8));

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "empty"));
			// Loads both files while creating the database, so no separate add is needed.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "loaded"), false, thePath -> null, aTurtle, aTrig);
			assertEquals(ImmutableSet.of("empty", "loaded"), ImmutableSet.copyOf(aKernel.list()));
			// a second database of the same name is refused
			assertThrows(DrasatorException.class, () -> aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "empty")));

			try (DatabaseConnection aConn = aKernel.getConnection("empty", Options.empty())) {
				assertEquals(0, aConn.size());
			}
			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("loaded", Options.empty())) {
				assertEquals(4, aConn.size());
				assertTrue(aConn.getNamespaces().iterator().hasNext());
			}
			aTest.login();

			// a database is renamed while offline
			assertThrows(DrasatorException.class, () -> aKernel.renameDatabase("loaded", "renamed"));
			// Taking the database offline waits up to 10 seconds.
			aKernel.offline("loaded", 10, TimeUnit.SECONDS);
			assertEquals(false, aKernel.getOptions("loaded", ImmutableSet.of(DatabaseOptions.ONLINE)).get(DatabaseOptions.ONLINE));
			// A connection to an offline database is refused; close is reached only if
			// getConnection returned.
			assertThrows(DrasatorException.class, () -> aKernel.getConnection("loaded", Options.empty()).close());
			aTest.login();
			aKernel.renameDatabase("loaded", "renamed");
			// The data follows the new name: online takes "renamed", and the size below is still
			// 4.
			aKernel.online("renamed");
			assertEquals(ImmutableSet.of("empty", "renamed"), ImmutableSet.copyOf(aKernel.list()));
			try (DatabaseConnection aConn = aKernel.getConnection("renamed", Options.empty())) {
				assertEquals(4, aConn.size());
			}
			aTest.login();

			aKernel.drop("empty");
			assertEquals(ImmutableSet.of("renamed"), ImmutableSet.copyOf(aKernel.list()));
			// Dropping a name that is no longer listed fails rather than doing nothing.
			assertThrows(DrasatorException.class, () -> aKernel.drop("empty"));
		}
	}
}
