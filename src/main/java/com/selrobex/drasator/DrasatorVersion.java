package com.selrobex.drasator;

/**
 * Version constants for drasator.
 */
public final class DrasatorVersion {

	/**
	 * The Drasator version.
	 */
	public static final String VERSION = "11.1.0";

	/**
	 * The Drasator release date.
	 */
	public static final String RELEASE_DATE = "11 Jun 2025";

	private DrasatorVersion() {
		// Constants only. Throwing blocks instantiation even through reflection.
		throw new AssertionError();
	}
}
