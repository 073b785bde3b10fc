/*
 * Checks how the loader's CLI reads arguments into lower-cased name/value pairs and groups them by
 * prefix. It also checks how CLI.from merges them with a properties file, where command-line
 * values win and the file fills in names the command line lacks.
 */
package com.drasator.spark.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CLITest {

	@Test
	void loaderArgumentsFromTheCommandLineAndAPropertiesFile(@TempDir Path theDir) throws Exception {
		// Five names are given, but "stray" has no leading name, so four entries remain: server,
		// database, the graph IRI and the separator.
		CLI aCli = new CLI("--Drasator.Server", "http://127.0.0.1:5820", "--drasator.database", "db",
		                   "--write.ng.iri", "urn:g", "stray", "--csv.sep", ";");
		// names are lower-cased; a value without a name is dropped
		assertEquals("http://127.0.0.1:5820", aCli.getOrFail("drasator.server"));
		assertEquals(4, aCli.size());
		// Two names start with the drasator prefix.
		assertEquals(2, aCli.namespace("drasator").size());
		// With true the prefix is removed, so csv.sep is found under sep.
		assertEquals(";", aCli.namespace("csv", true).get("sep"));
		// getOrFail throws IllegalStateException when the name is absent.
		assertThrows(IllegalStateException.class, () -> aCli.getOrFail("jdbc.url"));

		Path aFile = theDir.resolve("loader.properties");
		Files.write(aFile, Arrays.asList("drasator.database=fromfile", "jdbc.url=jdbc:postgresql://127.0.0.1/x"));
		CLI aMerged = CLI.from(aFile, aCli);
		// The command-line value db overrides fromfile in the file, while jdbc.url comes only from
		// the file.
		assertEquals("db", aMerged.get("drasator.database"));
		assertEquals("jdbc:postgresql://127.0.0.1/x", aMerged.get("jdbc.url"));

		// A properties file that does not exist surfaces as LoaderException.
		assertThrows(LoaderException.class, () -> CLI.from(theDir.resolve("missing.properties"), aCli));
		// A CLI built with no arguments holds no server entry.
		assertFalse(new CLI().containsKey("drasator.server"));
	}
}
