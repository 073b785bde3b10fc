package com.drasator.starrocks;

import com.selrobex.common.OS;
import com.selrobex.drasator.DrasatorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

public final class StarrocksUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(StarrocksUtils.class);

	/**
	 * The native library name.
	 */
	public static final String DEFAULT_STARROCKS_LIBRARY_NAME = "Starrocks";

	/**
	 * An environment variable to disable library version checking. This should
	 * <b>only</b> be set when working on developing Drasator itself.
	 */
	public static final String DEBUG_DEVEL_BUILD = "DRASATOR_DEVEL_DEBUG";

	/**
	 * The property used to control the Starrocks native library name
	 */
	public static final String STARROCKS_LIBRARY_PROPERTY_NAME = "com.drasator.starrocks.library";

	/**
	 * Only read or written inside loadLibrary under the class monitor. It is set once and never
	 * reset.
	 */
	private static boolean mNativeLoaded = false;

	/**
	 * Return the names of the native library to try loading. If STARROCKS_LIBRARY_PROPERTY_NAME is set, only that name is used.
	 */
	@VisibleForTesting
	static List<String> getLibraryName() {
		// The system property replaces the platform list entirely. Its value becomes the only
		// candidate, and no fallback is tried if it fails.
		final String aName = System.getProperty(STARROCKS_LIBRARY_PROPERTY_NAME);
		if (aName != null) {
			LOGGER.info("Using starrock {} from the System property {}.", aName, STARROCKS_LIBRARY_PROPERTY_NAME);

			return Arrays.asList(aName);
		}

		// Order matters: the plain name is tried first and the platform-specific name is the
		// fallback. Other operating systems get only the plain name.
		if (OS.isLinux()) {
			return Arrays.asList(StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME,
					StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME + "-ubuntu-aarch64");

		} else if (OS.isMac()) {
			return Arrays.asList(StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME,
					StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME + "-macOS-ARM");

		} else {
			return Arrays.asList(StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME);
		}
	}

	/**
	 * Load the native Starrocks library from the java.library.path
	 *
	 * @throws DrasatorException if the library could not be loaded
	 */
	public static synchronized void loadLibrary() {
		// After a success, later calls do nothing. A failure is not recorded, so the next call
		// retries every candidate.
		if (mNativeLoaded) {
			return;
		}

		final List<String> libNameList = getLibraryName();
		Map<String, UnsatisfiedLinkError> errorMap = new HashMap<String, UnsatisfiedLinkError>();
		for (String libName : libNameList) {
			LOGGER.debug("Attempting to load the library {}", libName);

			try {
				// System.loadLibrary maps the bare name to the platform file name and searches
				// java.library.path. The first success stops the loop.
				System.loadLibrary(libName);
				mNativeLoaded = true;
				LOGGER.info("Successfully loaded the native library {}", libName);
				return;
			} catch (final UnsatisfiedLinkError linkEx) {
				LOGGER.info("Unable to load native library (native library name = " + libName + ") trying an older version");
				// Errors are kept per name and logged only if every candidate fails. HashMap
				// iteration does not preserve the order in which names were tried.
				errorMap.put(libName, linkEx);
			}

		}

		LOGGER.error("Failed to load any starrocks library");
		for (String libName : errorMap.keySet()) {
			LOGGER.error("Failed to load {}", libName, errorMap.get(libName));
			dumpLibraryInformation(libName, errorMap.get(libName));
		}

		throw new DrasatorException("Failed to load any starrocks library");
	}

	/**
	 * Verify that the version of the loaded native library matches the version expected by the Java side.
	 *
	 * @param theVersion the expected version.
	 * @throws IllegalStateException if the version is not the expected version
	 */
	public static void checkLibraryVersion(final String theVersion) {
		final String nativeLibVersion;
		try {
			// An UnsatisfiedLinkError here means the loaded library lacks the getLibVersion entry
			// point, so it is reported as too old to carry a version.
			nativeLibVersion = getLibVersion();
		} catch (final UnsatisfiedLinkError ule) {
			LOGGER.error("The native library failed to load", ule);
			throw new IllegalStateException("The linked Native Library is too old to be used. It should be <" + theVersion + ">, but is too old even to have a version");
		}

		if (nativeLibVersion == null) {
			throw new IllegalStateException("Unknown native library version: Should be <" + theVersion + ">");
		}

		// Setting DRASATOR_DEVEL_DEBUG to any value skips the equality check. A null version still
		// fails above.
		if (System.getenv(DEBUG_DEVEL_BUILD) == null && !nativeLibVersion.equals(theVersion)) {
			throw new IllegalStateException("Native Library version does not match the version set by Java. It should be <" + theVersion + ">, but is <" + nativeLibVersion +
					">. Drasator cannot run in this environment");
		}
		else {
			LOGGER.debug("Native and Java library versions match");
		}
	}

	private static void dumpLibraryInformation(final String libraryName, final Throwable error) {
		final String aPath = System.getProperty("java.library.path");
		// May be null where LD_LIBRARY_PATH is not set. It is logged as-is.
		final String aEnv = System.getenv("LD_LIBRARY_PATH");

		final String aMessage = "Unable to load native library(" + libraryName + "):" + "\njava.library.path = <" + aPath + ">" + "\nLD_LIBRARY_PATH = {" + aEnv + "}";
		LOGGER.error(aMessage, error);
	}

	/**
	 * Drop a an index from RocksDB.
	 *
	 * @param theIndex  the index to drop
	 * @param theHandle the raw RocksDB pointer to drop the index from
	 */
	@VisibleForTesting
	public static native void dropIndex(long theIndex, final long theHandle);

	/**
	 * Drop a an index from RocksDB.
	 *
	 * @param theIndex  the index to drop
	 * @param theHandle the raw RocksDB pointer to drop the index from
	 */
	@VisibleForTesting
	public static native void dropIndexFull(long theIndex, final long theHandle);

	/**
	 * Mangle an index from RocksDB.
	 *
	 * @param theIndex  the index to mangle
	 * @param theHandle the raw RocksDB pointer to mangle the index from
	 */
	@VisibleForTesting
	public static native void mangleIndex(long theIndex, final long theHandle);

	/**
	 * Mangle an index from RocksDB.
	 *
	 * @param theIndex  the index to mangle
	 * @param theHandle the raw RocksDB pointer to mangle the index from
	 */
	@VisibleForTesting
	public static native void mangleIndexFull(long theIndex, final long theHandle);

	/**
	 * Mangle the dictionary in RocksDB.
	 *
	 * @param theIndex  the index to mangle
	 * @param theHandle the raw RocksDB pointer to mangle the dictionary from
	 */
	@VisibleForTesting
	public native static void mangleDictionary(long theIndex, final long theHandle);


	@VisibleForTesting
	public static native void initTestEncryptionEnvironment(String theKey);

	/**
	 * Native Helper function to Marshal a java string to and from native code and check for exceptions.
	 *
	 * @param theValue The string to send and receive back
	 * @return the Native version of the java string.
	 */
	@VisibleForTesting
	public static native String testStringToNative(String theValue);

	/**
	 * Native Helper function to Marshal an Exception from native and check if it can be picked up by Java.
	 *
	 * @param theExceptionType the type of exception to throw. <p>0 for {@link StarrocksException}</p><p>1 for {@link ProgressException}</p> <p>2 for {@link NoSuchElementException}</p>
	 * @param theMessage       the message associated with the exception to throw
	 * @throws StarrocksException  if theExceptionType == 0
	 * @throws ProgressException   If theExceptionType == 1
	 * @throws NoSuchElementException If theExceptionType == 2
	 */
	@VisibleForTesting
	public static native void testExceptionFromNative(int theExceptionType, final String theMessage) throws StarrocksException, ProgressException, NoSuchElementException;

	/**
	 * Gets the version of the native library used.
	 * <p>
	 * This is not cached and does go to native every time.
	 * @return the native library version
	 */
	public static native String getLibVersion();
}
