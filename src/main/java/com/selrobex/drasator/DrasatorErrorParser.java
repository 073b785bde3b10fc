/*
 * Converts exceptions to and from string error codes in the generic category. Each
 * GenericErrorCode constant pairs a code and severity with an applies test, used when encoding an
 * exception, and a toThrowable factory, used when decoding a code back into an exception. The
 * parser hands these constants to SkeletonErrorParser through getErrorCodes and forwards
 * codeMatches and toThrowable to the chosen constant. canBeParsed accepts only codes beginning
 * with the generic prefix.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.server.ProcessDuplicateIDException;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.selrobex.drasator.server.ShutdownException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

import java.util.concurrent.CancellationException;

public class DrasatorErrorParser extends SkeletonErrorParser {

	/**
	 * Every formatted code starts with this prefix, which is what canBeParsed checks for.
	 */
	public static final String GENERIC_PREFIX = "00";

	public static enum GenericErrorCode implements ErrorCode {
		/**
		 * Each applies test uses instanceof, so subclasses of the named exception also map to that
		 * constant.
		 */
		SHUTTING_DOWN("0SD", Severity.FATAL) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof ShutdownException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new ShutdownException(theErrorMsg);
			}
		},
		ILLEGAL_ARGUMENT("0IA", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof IllegalArgumentException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new IllegalArgumentException(theErrorMsg);
			}
		},
		UNSUPPORTED_OPERATION("UOE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof UnsupportedOperationException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new UnsupportedOperationException(theErrorMsg);
			}
		},
		/**
		 * The code fragments differ in length (two characters here, three elsewhere), so formatted
		 * codes do not share a fixed length.
		 */
		PROCESS_EXISTS("PE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof ProcessDuplicateIDException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new ProcessDuplicateIDException(theErrorMsg);
			}
		},
		PROCESS_NOT_FOUND("PNE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof ProcessNotFoundException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new ProcessNotFoundException(theErrorMsg);
			}
		},
		PROCESS_CANCELLED("PCE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof CancellationException;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new CancellationException(theErrorMsg);
			}
		},
		/**
		 * applies is always false, so UNKNOWN is never chosen when encoding. It only decodes its
		 * own code into a DrasatorException.
		 */
		UNKNOWN("001", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable theT) {
				return false;
			}
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new DrasatorException(theErrorMsg);
			}
		};
		private final String formattedCode;

		private final Severity severity;

		GenericErrorCode(final String theFTE, final Severity severity) {
			// For example, ILLEGAL_ARGUMENT becomes "00" + "0IA" + the encoded string of
			// OPERATION_FAILURE.
			formattedCode = GENERIC_PREFIX + theFTE + severity.getEncodedString();
			this.severity = severity;
		}

		@Override
		public String getFormattedString() {
			return formattedCode;
		}

		@Override
		public Severity getSeverity() {
			return severity;
		}

		@Override
		public String getCategory() {
			return GENERIC_PREFIX;
		}

		abstract boolean applies(Throwable t);

		abstract Throwable toThrowable(String errorMsg);
	}

	@Override
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		return ((GenericErrorCode) thePec).toThrowable(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(final String theErrorCode) {
		// Codes from other categories return false here and are left to other parsers.
		return theErrorCode.startsWith(GENERIC_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		// values() returns a new array each call, in declaration order, so UNKNOWN comes last.
		return GenericErrorCode.values();
	}

	@Override
	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		return ((GenericErrorCode) thePec).applies(theT);
	}
}
