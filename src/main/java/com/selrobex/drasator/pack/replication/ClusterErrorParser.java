/*
 * Converts between cluster error codes and exceptions for the "CL" category. SkeletonErrorParser
 * calls the overrides, which supply the list of codes, the prefix test and the conversion for each
 * code. Each enum constant implements both directions: toException builds the exception for a
 * message, and applies tests whether a throwable belongs to that code.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.server.InvalidConfigurationException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * Maps cluster errors to and from {@link ErrorCode}s in the "CL" category.
 */
public class ClusterErrorParser extends SkeletonErrorParser {

	/**
	 * Sole instance, since the constructor is private.
	 */
	static final ClusterErrorParser INSTANCE = new ClusterErrorParser();

	public static final String CLUSTER_ERROR_PREFIX = "CL";

	/**
	 * Cluster error codes, each tied to the {@link Throwable} type it represents.
	 */
	public enum ClusterErrorCode implements ErrorCode {

		/**
		 * The constructor stores "CL" + "OEF" + the encoded string of CRITICAL as this constant's
		 * formatted code.
		 */
		EXPEL_FAILED("OEF", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new ExpelFailedException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ExpelFailedException;
			}
		},
		NOT_IN_CLUSTER("NIC", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new NotInCluster(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof NotInCluster;
			}
		},
		MISCONFIGURED_CLUSTER("MIC", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new InvalidConfigurationException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				// The instanceof test also accepts subclasses of InvalidConfigurationException.
				return t instanceof InvalidConfigurationException;
			}
		};

		private final String formattedCode;
		private final Severity severity;

		ClusterErrorCode(String formattedCode, Severity severity) {
			// Prefix, short code and severity suffix are joined once, so getFormattedString does
			// no work at call time.
			this.formattedCode = CLUSTER_ERROR_PREFIX + formattedCode + severity.getEncodedString();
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
			return CLUSTER_ERROR_PREFIX;
		}

		abstract Throwable toException(String msg);

		abstract boolean applies(Throwable t);
	}

	private ClusterErrorParser() {
	}

	@Override
	protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
		// The cast expects a ClusterErrorCode, as returned by getErrorCodes. Any other ErrorCode
		// type throws ClassCastException here.
		return ((ClusterErrorCode) thePec).toException(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(String theErrorCode) {
		// Only the prefix is checked. Matching the rest of the string against a particular
		// constant is left to the caller.
		return theErrorCode.startsWith(CLUSTER_ERROR_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return ClusterErrorCode.values();
	}

	@Override
	protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
		// Lets each constant decide through applies whether the throwable belongs to it.
		return ((ClusterErrorCode) thePec).applies(theT);
	}
}
