/*
 * Unchecked exception for SQL that fails to parse or validate, so it can pass through methods that
 * declare no checked exceptions.
 */
package com.selrobex.drasator.virtual.vega;

/**
 * SQL (of a mapping's source query, a table name, a view) that does not parse or validate.
 */
public class UncheckedSqlParseException extends RuntimeException {

    public UncheckedSqlParseException(final String theMessage) {
        super(theMessage);
    }

    public UncheckedSqlParseException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * The cause's own message becomes this exception's message.
     */
    public UncheckedSqlParseException(final Throwable theCause) {
        super(theCause.getMessage(), theCause);
    }
}
