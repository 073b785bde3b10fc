/*
 * An unchecked exception for a bad hint value, with three message forms: a missing value, a bad
 * value, and a bad value with the accepted values listed.
 */
package com.selrobex.drasator.query.hints;

/**
 * A query hint was given a value it does not accept.
 */
public class InvalidHintValue extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param theName the name of the hint, which was given no value
	 */
	public InvalidHintValue(final String theName) {
		super("Missing value for the hint " + theName);
	}

	/**
	 * @param theName  the name of the hint
	 * @param theValue the value it was given
	 */
	public InvalidHintValue(final String theName, final String theValue) {
		super("Invalid value for the hint " + theName + ": " + theValue);
	}

	/**
	 * @param theName        the name of the hint
	 * @param theValue       the value it was given
	 * @param theValidValues the values it accepts
	 */
	public InvalidHintValue(final String theName, final String theValue, final String theValidValues) {
		// For example, name timeout, value abc and valid values "a number" give "Invalid value for
		// the hint timeout: abc (valid values: a number)".
		super("Invalid value for the hint " + theName + ": " + theValue + " (valid values: " + theValidValues + ")");
	}
}
