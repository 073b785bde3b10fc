package com.drasator;

import java.util.Optional;

/**
 * Converts between exceptions and {@link ErrorCode error codes} of one family of codes.
 */
public interface ErrorParser {

	/**
	 * Return the code for the exception if this parser knows it.
	 *
	 * @param theThrowable the exception
	 * @return the code, or empty if the exception is not one of this parser's
	 */
	Optional<ErrorCode> parse(Throwable theThrowable);

	/**
	 * Return the code with the given formatted string if this parser owns it.
	 *
	 * @param theFormattedCode the formatted code
	 * @return the code, or empty if the code belongs to another parser
	 * @throws IllegalArgumentException if the code has this parser's prefix but is not one of its codes
	 */
	Optional<ErrorCode> parseCode(String theFormattedCode);

	/**
	 * Create the exception for the code with the given message if the code is one of this parser's.
	 *
	 * @param theCode the code
	 * @param theMessage the message of the exception
	 * @return the exception, or empty if the code is not this parser's
	 */
	Optional<Throwable> errorFor(ErrorCode theCode, String theMessage);
}
