/*
 * Defines a named, described hint type that turns a textual value into a typed Hint. An abstract
 * base stores the name and description and shares parsers that convert text to integers, booleans,
 * enum constants or split lists, reporting bad input as InvalidHintValue.
 */
package com.selrobex.drasator.query.hints;

import java.util.Arrays;

import shadow.com.google.common.google.common.base.Joiner;

public interface RegisteredHint<T> {

	public String name();

	public String description();

	public Hint<T> create(String value) throws InvalidHintValue;

	abstract class Abstract<T> implements RegisteredHint<T> {

		private final String mName;

		private final String mDescription;

		protected Abstract(String theName, String theDescription) {
			mName = theName;
			mDescription = theDescription;
		}

		public String name() {
			return mName;
		}

		public String description() {
			return mDescription;
		}

		public Hint<T> createEmpty() {
			return new BaseHint<>(mName, null);
		}

		public static Integer parseInteger(String name, String value) throws InvalidHintValue {
			try {
				// Integer.parseInt also throws NumberFormatException on null, so a missing value
				// becomes InvalidHintValue as well.
				return Integer.parseInt(value);
			}
			catch (NumberFormatException err) {
				throw new InvalidHintValue(name, value);
			}
		}

		public static Boolean parseBoolean(String name, String value) throws InvalidHintValue {
			if (value == null) {
				throw new InvalidHintValue(name);
			}

			// Only true or false, in any case, are accepted; values such as yes or 1 are rejected.
			if (value.equalsIgnoreCase("true")) {
				return true;
			}
			else if (value.equalsIgnoreCase("false")) {
				return false;
			}

			throw new InvalidHintValue(name, value);
		}

		public static <E extends Enum<E>> E parseEnum(String name, String value, E[] valid) throws InvalidHintValue {
			if (value == null) {
				throw new InvalidHintValue(name);
			}

			for (E validValue: valid) {
				if (value.equalsIgnoreCase(validValue.name())) {
					return validValue;
				}
			}

			// The error lists the accepted constants, separated by commas.
			throw new InvalidHintValue(name, value, Joiner.on(',').join(Arrays.asList(valid)));
		}

		public static String[] parseCsv(String values, String separator) {
			// The separator is a regular expression, as String.split takes it; null yields an
			// empty array.
			return values == null ? new String[] {} : values.split(separator);
		}
	}

	default boolean retainedAfterTermReplacement() {
	    return false;
	}

    /**
     * Wraps an already typed value without parsing, unlike create(String).
     */
    default Hint<T> create(T value) {
        return new BaseHint<>(name(), value);
    }
}
