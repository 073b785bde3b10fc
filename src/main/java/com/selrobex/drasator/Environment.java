/*
 * Finds and checks the home directory and manages the spill directory under it. getHome falls back
 * from the system property to the environment variable to the working directory. checkHome rejects
 * an unusable home with a KernelException. createSpillingDir and deleteSpillingDir bracket the
 * spill directory's life: the first fails with an unchecked exception, the second only logs.
 */
package com.selrobex.drasator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.selrobex.common.io.Files2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The environment Drasator runs in: its home directory and the directories under it.
 */
public final class Environment {

	private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);

	/**
	 * System property naming the home directory
	 */
	public static final String HOME_PROPERTY = "drasator.home";

	/**
	 * Environment variable naming the home directory, read when the system property is not set
	 */
	public static final String HOME_ENV = "DRASATOR_HOME";

	private Environment() { throw new AssertionError(); }

	/**
	 * Return the home directory: the {@code drasator.home} system property, else the {@code DRASATOR_HOME}
	 * environment variable, else the working directory.
	 *
	 * @return the path of the home directory
	 */
	public static String getHome() {
		String aHome = System.getProperty(HOME_PROPERTY);
		// An empty value counts as unset, so a property set to "" falls through to the environment
		// variable instead of giving an empty path; the same holds for the variable below.
		if (aHome == null || aHome.isEmpty()) {
			aHome = System.getenv(HOME_ENV);
		}
		if (aHome == null || aHome.isEmpty()) {
			aHome = System.getProperty("user.dir");
		}
		return aHome;
	}

	/**
	 * Check that the home directory can hold the server's data: it exists, is a directory and is readable and
	 * writable.
	 *
	 * @param theHome the home directory
	 * @throws KernelException if it cannot be used
	 */
	public static void checkHome(final File theHome) {
		if (theHome == null) {
			throw new KernelException("The Drasator home directory is not set; set " + HOME_ENV + " or the " + HOME_PROPERTY + " property");
		}
		// The checks run from the most basic up, so the message names the first problem. A path
		// that does not exist is reported as missing, not as a non-directory, even though
		// isDirectory would also be false.
		if (!theHome.exists()) {
			throw new KernelException("The Drasator home directory does not exist: " + theHome.getAbsolutePath());
		}
		if (!theHome.isDirectory()) {
			throw new KernelException("The Drasator home is not a directory: " + theHome.getAbsolutePath());
		}
		if (!theHome.canRead() || !theHome.canWrite()) {
			throw new KernelException("The Drasator home directory must be readable and writable: " + theHome.getAbsolutePath());
		}
	}

	/**
	 * Create the directory for the files that queries spill to, emptied of what an earlier run left in it.
	 *
	 * @param theDir  the configured directory, relative to the home unless absolute
	 * @param theHome the home directory
	 * @return the spilling directory
	 */
	public static Path createSpillingDir(final String theDir, final Path theHome) {
		// Path.resolve returns theDir itself when it is absolute. A configured /tmp/spill ignores
		// the home, while spill becomes <home>/spill.
		final Path aDir = theHome.resolve(Paths.get(theDir)).toAbsolutePath();
		try {
			// Only the contents are deleted, so files left by an earlier run go but the directory
			// stays. createDirectories then does nothing when the directory exists and creates it,
			// with any parents, when it does not.
			if (Files.isDirectory(aDir)) {
				Files2.deleteDirectoryContents(aDir);
			}
			Files.createDirectories(aDir);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot create the spilling directory " + aDir, e);
		}
		return aDir;
	}

	/**
	 * Delete the spilling directory and everything in it. A failure is only logged.
	 *
	 * @param theDir the spilling directory
	 */
	public static void deleteSpillingDir(final Path theDir) {
		try {
			// A directory that is already gone is not an error. Any IOException is only logged, so
			// shutdown goes on even when files cannot be removed.
			if (Files.exists(theDir)) {
				Files2.deleteRecursively(theDir);
			}
		}
		catch (IOException e) {
			LOGGER.warn("Cannot delete the spilling directory {}", theDir, e);
		}
	}
}
