/*
 * Runs the licence reader in a child JVM on a temporary home and checks what it prints. With no
 * licence file it must report that none was found in the home; with files that are not a licence
 * it must report an invalid licence. start() launches the child, waits up to 60 seconds and
 * requires exit status 1 each time, so a child that printed "started" and exited normally fails
 * the test.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DrasatorLicenseTest {

	/**
	 * Reads the licence of a home, as the server does when it starts.
	 */
	public static final class Start {
		public static void main(final String[] theArgs) {
			// Constructing the licence on the home is the whole check; "started" is printed only
			// if the constructor returns.
			new DrasatorLicense(new File(theArgs[0]));
			System.out.println("started");
		}
	}

	@TempDir
	Path mHome;

	/**
	 * Returns the child's combined output so each case can look for its own message.
	 */
	private String start() throws Exception {
		final ProcessBuilder aBuilder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
		                                                   "-cp", System.getProperty("java.class.path"),
		                                                   Start.class.getName(), mHome.toString())
			.redirectErrorStream(true);
		// The child would otherwise inherit this environment; removing the licence path variable
		// stops an inherited setting from pointing the child at a licence elsewhere.
		aBuilder.environment().remove("DRASATOR_LICENSE_PATH");
		final Process aProcess = aBuilder.start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		final String aOutput = new String(aProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(aProcess.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, aProcess.exitValue(), aOutput);
		return aOutput;
	}

	@Test
	public void noStartWithoutAValidLicence() throws Exception {
		// no licence at all
		assertTrue(start().contains("A valid Drasator license was not found in " + mHome.toFile().getAbsolutePath()));

		// a file where the licence is looked for that is not a licence
		Files.write(mHome.resolve("drasator-license-key.bin"), "not a licence".getBytes(StandardCharsets.UTF_8));
		Files.write(mHome.resolve("drasator-other.bin"), "not a licence either".getBytes(StandardCharsets.UTF_8));
		// Same home as the first call, now holding the two files, so the message must change from
		// "not found" to "invalid".
		final String aOutput = start();
		assertTrue(aOutput.contains("Your Drasator license is invalid"), aOutput);
	}
}
