/*
 * Translates failures from query execution into error codes and back by overriding the lookup
 * hooks of SkeletonErrorParser. Each enum constant pairs an exception type, tested by applies,
 * with a code string, and toThrowable rebuilds that exception from a message. canBeParsed accepts
 * only codes that carry the shared "QE" category prefix, so this parser ignores codes from other
 * categories.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * <p>
 * Parses the errors provided by the query execution subsystem.
 * </p>
 */
public class IndexErrorParser extends SkeletonErrorParser {

	private static final String QUERY_EXECUTION_PREFIX = "QE";

	public enum IndexErrorCode implements ErrorCode {
		QUERY_PARSE_EXCEPTION(QUERY_EXECUTION_PREFIX, "QPE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof QueryParseException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				// No exception is rebuilt for this code, so toThrowable returns null here instead
				// of a QueryParseException.
				return null;
			}
		},
		OPERATOR_EXCEPTION(QUERY_EXECUTION_PREFIX, "QOE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof OperatorException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new OperatorException(errorMsg);
			}
		},
		CANNOT_TRANSLATE_PLAN(QUERY_EXECUTION_PREFIX, "CTP", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof TranslateException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new TranslateException(errorMsg);
			}
		},
		WRITE_CONFLICT_EXCEPTION(QUERY_EXECUTION_PREFIX, "WCE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof WriteConflictException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new WriteConflictException(errorMsg);
			}
		};

		private final String formattedCode;
		private final Severity severity;

		IndexErrorCode(String typePrefix, String code, Severity seveerity) {
			// The formatted code joins the category prefix, the short code and the severity's
			// encoded string; for example, OPERATOR_EXCEPTION starts with "QEQOE" followed by the
			// encoding of OPERATION_FAILURE.
			this.formattedCode = typePrefix + code + seveerity.getEncodedString();
			this.severity = seveerity;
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
			return QUERY_EXECUTION_PREFIX;
		}

		abstract boolean applies(Throwable t);

		abstract Throwable toThrowable(final String errorMsg);
	}

	@Override
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		// The cast assumes the code came from getErrorCodes, which supplies only IndexErrorCode
		// constants.
		return ((IndexErrorCode) thePec).toThrowable(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(final String theErrorCode) {
		// Every formatted code built above starts with this prefix, so this check claims all of
		// them and nothing from other categories.
		return theErrorCode.startsWith(QUERY_EXECUTION_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return IndexErrorCode.values();
	}

	@Override
	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		return ((IndexErrorCode) thePec).applies(theT);
	}
}
