package com.selrobex.drasator;

import com.drasator.ErrorCode;
import com.drasator.ErrorParser;
import com.selrobex.drasator.docs.BitesErrorHandler;
import com.selrobex.drasator.security.SecurityErrorParser;
import com.selrobex.drasator.server.DatabaseErrorParser;
import com.selrobex.tx.TransactionErrorParser;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * Whenever we throw errors, we should be throwing errors with error codes. These codes are defined by external projects
 * and we need to parse these errors into codes that can be communicated, and then we need to be able to take those errors
 * and throw a consistent throwable from either the client or the protocol server.
 */
public class ErrorCodes {

	/**
	 * Copy-on-write, so parsing can iterate while parsers are registered concurrently. Iteration
	 * follows registration order, and an equal parser is registered only once.
	 */
	private static final CopyOnWriteArraySet<ErrorParser> PARSERS = new CopyOnWriteArraySet<>();

	static {
		// the built-in parsers are registered when this class loads: in the kernel, and in a client where no kernel runs
		registerParser(new DrasatorErrorParser());
		registerParser(new DatabaseErrorParser());
		registerParser(new IndexErrorParser());
		registerParser(new SecurityErrorParser());
		registerParser(new TransactionErrorParser());
		registerParser(new BitesErrorHandler());
	}

	private ErrorCodes(){}

	public static void registerParser(ErrorParser theParser) {
		PARSERS.add(theParser);
	}

	public static ErrorCode parseCode(Throwable t) {
		// Parsers see only the innermost cause, never the wrapping exceptions.
		t = Throwables.getRootCause(t);

		// The first parser that returns a code wins. UNKNOWN is returned when none does, including
		// when no parsers are registered.
		for (ErrorParser ep : PARSERS) {
			Optional<ErrorCode> code = ep.parse(t);

			if (code.isPresent()) {
				return code.get();
			}
		}

		return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
	}

	public static ErrorCode parseCode(String formattedString) {
		for (ErrorParser ep : PARSERS) {
			Optional<ErrorCode> code = ep.parseCode(formattedString);

			if (code.isPresent()) {
				return code.get();
			}
		}
		return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
	}

	/**
	 * Converts the error code and message to a throwable, falling back to a {@link DrasatorException}.
	 */
	public static Throwable parseToThrowable(ErrorCode ec, String msg) {
		for (ErrorParser ep : PARSERS) {
			Optional<Throwable> t = ep.errorFor(ec, msg);
			if (t.isPresent()) {
				return t.get();
			}
		}
		return new DrasatorException(msg);
	}


}
