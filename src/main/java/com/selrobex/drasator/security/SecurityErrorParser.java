/*
 * Translates between security exceptions and string error codes in both directions for the parser
 * base class. Each SecurityErrorCode constant pairs a short code with a factory for its exception
 * type (toThrowable) and an instanceof test (applies). The parser overrides cast the generic
 * ErrorCode back to SecurityErrorCode and delegate to those two methods. Only codes beginning with
 * the "SE" prefix are offered to this parser.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.server.IncorrectPrincipalTransactionException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * Error code parser for security exceptions
 *
 */
public class SecurityErrorParser extends SkeletonErrorParser {

	/**
	 * Begins every formatted code, and is also returned as the category of each code.
	 */
	public static String SECURITY_PREFIX = "SE";

	/**
	 * values() returns the constants in declaration order, with the broad
	 * DrasatorSecurityException test last.
	 */
	public static enum SecurityErrorCode implements ErrorCode {
		ILLEGAL_PASSWORD("0IP", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new IllegalPasswordException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof IllegalPasswordException;
			}
		},

		INCORRECT_PRINCIPAL_TRANSACTION("IPT", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new IncorrectPrincipalTransactionException(msg);
			}
			@Override
			boolean applies(Throwable t) {
				return t instanceof IncorrectPrincipalTransactionException;
			}
		},

		SECURITY_RESOURCE_EXISTS("0RE", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new ResourceExistsException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ResourceExistsException;
			}
		},

		SECURITY_RESOURCE_IN_USE("RIU", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new ResourceInUseException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ResourceInUseException;
			}
		},

		SECURITY_RESOURCE_TYPE_INVALID("RTI", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new ResourceInvalidTypeException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ResourceInvalidTypeException;
			}
		},

		SECURITY_RESOURCE_NAME_INVALID("RNI", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new ResourceInvalidNameException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ResourceInvalidNameException;
			}
		},

		SECURITY_RESOURCE_NOT_FOUND("RNF", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new ResourceNotFoundException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ResourceNotFoundException;
			}
		},

		AUTHENTICATION_EXCEPTION("AEE", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new DrasatorAuthenticationException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof DrasatorAuthenticationException;
			}
		},

		AUTHORIZATION_EXCEPTION("AOE", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new DrasatorAuthorizationException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof DrasatorAuthorizationException;
			}
		},

		UNKNOWN_SECURITY_EXCEPTION("001", Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String msg) {
				return new DrasatorSecurityException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof DrasatorSecurityException;
			}
		};

		private final String formattedCode;
		private final Severity severity;

		private SecurityErrorCode(final String formattedCode, final Severity severity) {
			// For example, ILLEGAL_PASSWORD is formatted as "SE" + "0IP" followed by the encoded
			// string of OPERATION_FAILURE.
			this.formattedCode = SECURITY_PREFIX + formattedCode + severity.getEncodedString();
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
			return SECURITY_PREFIX;
		}

		abstract Throwable toThrowable(String msg);

		abstract boolean applies(Throwable t);
	}

	@Override
	protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
		// The cast throws ClassCastException if an ErrorCode from another enum is passed in.
		return SecurityErrorCode.class.cast(thePec).toThrowable(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(String theErrorCode) {
		// For example, a code starting "SE0IP" is accepted, while codes with any other prefix are
		// left to other parsers.
		return theErrorCode.startsWith(SECURITY_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		// values() allocates a fresh array on each call, so callers cannot alter the enum's own
		// order.
		return SecurityErrorCode.values();
	}

	@Override
	protected boolean codeMatches(ErrorCode thePec,Throwable theT) {
		// Matching is by instanceof, so subclasses of each exception type also match their
		// constant.
		return SecurityErrorCode.class.cast(thePec).applies(theT);
	}
}
