/*
 * Converts between transaction exceptions and error codes for the SkeletonErrorParser machinery.
 * Each code is "TX", then a three-letter mnemonic, then the encoded string of its severity. Each
 * enum constant pairs an instanceof test (applies) with a factory for its exception (toThrowable).
 * The parser's overrides cast the generic ErrorCode to TransactionErrorCode and delegate to those
 * two methods. getErrorCodes exposes the constants, and canBeParsed claims any code with the "TX"
 * prefix.
 */
package com.selrobex.tx;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class TransactionErrorParser extends SkeletonErrorParser {

    public static final String TXN_PREFIX = "TX";

    public static enum TransactionErrorCode implements ErrorCode {
        /**
         * Matching uses instanceof, so subclasses of the named exception also map to this code.
         */
        HEURISTIC_ROLLBACK("HRE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return t instanceof HeuristicRollbackException;
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new HeuristicRollbackException(errorMsg);
            }
        },
        HEURISTIC_MIXED_EXCEPTION("HME", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return t instanceof HeuristicMixedException;
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new HeuristicMixedException(errorMsg);
            }
        },
        FATAL_TRANSACTION_EXCEPTION("FTE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return t instanceof FatalException;
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new FatalException(errorMsg);
            }
        };

        private final String formattedCode;
        private final Severity severity;

        private TransactionErrorCode(String theFTE, Severity severity) {
            // The formatted code is built once per constant. For example, HEURISTIC_ROLLBACK
            // yields "TXHRE" followed by the encoded string of OPERATION_FAILURE.
            formattedCode = TXN_PREFIX + theFTE + severity.getEncodedString();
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
            // All constants share the prefix as their category.
            return TXN_PREFIX;
        }

        abstract boolean applies(Throwable t);

        abstract Throwable toThrowable(String errorMsg);
    }

    @Override
    protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
        // Any ErrorCode that is not a TransactionErrorCode raises a ClassCastException here.
        return ((TransactionErrorCode) thePec).toThrowable(theErrorMsg);
    }

    @Override
    protected boolean canBeParsed(String theErrorCode) {
        // The check looks only at the prefix, so a "TX" code that matches no constant still passes
        // it.
        return theErrorCode.startsWith(TXN_PREFIX);
    }

    @Override
    protected ErrorCode[] getErrorCodes() {
        return TransactionErrorCode.values();
    }

    @Override
    protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
        // This applies the same cast rule as toThrowable, then runs the constant's instanceof
        // test.
        return ((TransactionErrorCode) thePec).applies(theT);
    }
}
