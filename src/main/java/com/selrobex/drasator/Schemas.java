/*
 * Holds the reasoning schema names; a null schema itself means reasoning is off.
 */
package com.selrobex.drasator;

/**
 * Names of reasoning schemas.
 */
public final class Schemas {

	private Schemas() { throw new AssertionError(); }

	/**
	 * No schema: reasoning is off
	 */
	public static final String NULL = null;

	/**
	 * The schema made of the database's schema graphs option
	 */
	public static final String DEFAULT = "default";

	public static boolean isDefault(final String theSchema) {
		// Called on DEFAULT, so a null schema gives false instead of throwing.
		return DEFAULT.equals(theSchema);
	}
}
