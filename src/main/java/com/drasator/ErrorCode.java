/*
 * Declares what every error code exposes: its wire string, its category prefix and a severity from
 * the nested enum. Each severity carries a fixed one-character encoding.
 */
package com.drasator;

/**
 * An error code that can be sent along with an error message, so that the receiving side can rebuild the same kind
 * of exception. A code is formatted as its category prefix, a short tag and the encoded severity.
 */
public interface ErrorCode {

	/**
	 * How serious an error is. The encoded string ends every formatted error code.
	 */
	enum Severity {
		/**
		 * The operation failed; the system is fine.
		 */
		OPERATION_FAILURE("1"),

		/**
		 * A resource (a database, the cluster) is no longer in a usable state.
		 */
		CRITICAL("2"),

		/**
		 * The whole system cannot continue.
		 */
		FATAL("3");

		/**
		 * One digit per severity, rising with seriousness from 1 to 3.
		 */
		private final String mEncoded;

		Severity(final String theEncoded) {
			mEncoded = theEncoded;
		}

		public String getEncodedString() {
			return mEncoded;
		}
	}

	/**
	 * Return the code as it is written on the wire.
	 *
	 * @return the formatted code
	 */
	String getFormattedString();

	/**
	 * Return the severity of the error
	 *
	 * @return the severity
	 */
	Severity getSeverity();

	/**
	 * Return the category (the prefix) of the code
	 *
	 * @return the category
	 */
	String getCategory();
}
