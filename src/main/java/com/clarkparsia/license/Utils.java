/*
 * A single helper that picks the class loader used for resource lookups.
 */
package com.clarkparsia.license;

/**
 * Helpers for the license classes.
 */
final class Utils {

	private Utils() {
		throw new AssertionError();
	}

	/**
	 * Return the class loader to load resources with: the thread's context class loader if it has one, else the
	 * loader of the given class.
	 *
	 * @param theClass the class asking
	 * @return the class loader
	 */
	static ClassLoader classLoaderToUse(final Class<?> theClass) {
		ClassLoader aLoader = Thread.currentThread().getContextClassLoader();
		// A thread with no context loader falls back to the loader of the given class.
		return aLoader != null ? aLoader : theClass.getClassLoader();
	}
}
