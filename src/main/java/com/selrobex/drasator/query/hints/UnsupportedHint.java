/*
 * An unchecked exception whose message is "Unsupported hint: " followed by the name that was
 * given.
 */
package com.selrobex.drasator.query.hints;

/**
 * A query names a hint that does not exist.
 */
public class UnsupportedHint extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param theName the name of the hint
	 */
	public UnsupportedHint(final String theName) {
		super("Unsupported hint: " + theName);
	}
}
