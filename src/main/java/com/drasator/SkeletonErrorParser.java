/*
 * Implements the three lookups of ErrorParser as linear scans over getErrorCodes. Subclasses
 * supply the codes, the prefix test, the exception-to-code match and the exception factory.
 */
package com.drasator;

import java.util.Optional;

/**
 * Base of the error parsers: a parser lists its codes, says which formatted codes it owns, and matches exceptions to
 * codes and codes to exceptions.
 */
public abstract class SkeletonErrorParser implements ErrorParser {

	/**
	 * Create the exception for one of this parser's codes.
	 */
	protected abstract Throwable toThrowable(ErrorCode thePec, String theErrorMsg);

	/**
	 * Whether the formatted code belongs to this parser (by its prefix).
	 */
	protected abstract boolean canBeParsed(String theErrorCode);

	/**
	 * All the codes of this parser, in the order they are tried.
	 */
	protected abstract ErrorCode[] getErrorCodes();

	/**
	 * Whether the exception is the one the code stands for.
	 */
	protected abstract boolean codeMatches(ErrorCode thePec, Throwable theT);

	@Override
	public Optional<ErrorCode> parse(final Throwable theThrowable) {
		// The first matching code in getErrorCodes order wins, so when one exception matches
		// several codes, the order decides which is returned.
		for (ErrorCode aCode : getErrorCodes()) {
			if (codeMatches(aCode, theThrowable)) {
				return Optional.of(aCode);
			}
		}

		return Optional.empty();
	}

	@Override
	public Optional<ErrorCode> parseCode(final String theFormattedCode) {
		// The prefix test comes first, so codes of other families are refused without a scan.
		if (!canBeParsed(theFormattedCode)) {
			return Optional.empty();
		}

		for (ErrorCode aCode : getErrorCodes()) {
			if (aCode.getFormattedString().equals(theFormattedCode)) {
				return Optional.of(aCode);
			}
		}

		// another parser may own a code of the same prefix (DatabaseErrorParser and IndexErrorParser both take "QE")
		return Optional.empty();
	}

	@Override
	public Optional<Throwable> errorFor(final ErrorCode theCode, final String theMessage) {
		for (ErrorCode aCode : getErrorCodes()) {
			// Compares by reference: only instances listed by getErrorCodes are accepted, and
			// toThrowable is never called for any other code.
			if (aCode == theCode) {
				return Optional.of(toThrowable(theCode, theMessage));
			}
		}

		return Optional.empty();
	}
}
