/*
 * Parses error codes starting with "BI" and maps them to exceptions and back through
 * BitesErrorCode, whose constants each supply the exception to create and the exception type they
 * match.
 */
package com.selrobex.drasator.docs;

import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class BitesErrorHandler extends SkeletonErrorParser {

    public static String BITES_PREFIX = "BI";

    public enum BitesErrorCode implements ErrorCode {

        MISSING_DOCUMENT("UDE", Severity.OPERATION_FAILURE) {
            @Override
            Throwable toThrowable(String message) {
                return new UnknownDocumentException(message);
            }

            @Override
            boolean applies(Throwable t) {
                return t instanceof UnknownDocumentException;
            }
        };

        private final String formattedCode;

        private final Severity severity;

        BitesErrorCode(final String formattedCode, final Severity severity) {
            // The stored code joins the prefix, the constant's code and the severity's encoding,
            // for example "BI" + "UDE" + the OPERATION_FAILURE encoding.
            this.formattedCode = BITES_PREFIX + formattedCode + severity.getEncodedString();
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
            return BITES_PREFIX;
        }

        abstract Throwable toThrowable(String message);

        abstract boolean applies(Throwable t);

    }

    @Override
    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // The cast relies on the parser only passing codes from getErrorCodes, which are all
        // BitesErrorCode constants.
        return ((BitesErrorCode) thePec).toThrowable(theErrorMsg);
    }

    @Override
    protected boolean canBeParsed(final String theErrorCode) {
        // Only strings carrying the "BI" prefix are claimed by this parser.
        return theErrorCode.startsWith(BITES_PREFIX);
    }

    @Override
    protected ErrorCode[] getErrorCodes() {
        return BitesErrorCode.values();
    }

    @Override
    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        // Delegates to the constant, so MISSING_DOCUMENT matches any UnknownDocumentException.
        return ((BitesErrorCode) thePec).applies(theT);
    }

}
