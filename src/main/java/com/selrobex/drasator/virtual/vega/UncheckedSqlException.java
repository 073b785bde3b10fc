/*
 * Wraps a SQLException in an unchecked exception so it can pass through code without a throws
 * clause, and returns it typed through getCause.
 */
package com.selrobex.drasator.virtual.vega;

import java.sql.SQLException;

/**
 * Carries a {@link SQLException} of a data source through code that cannot throw it; the cause
 * is the SQL exception.
 */
public class UncheckedSqlException extends RuntimeException {

    public UncheckedSqlException(final SQLException theCause) {
        super(theCause);
    }

    public UncheckedSqlException(final String theMessage, final SQLException theCause) {
        super(theMessage, theCause);
    }

    /**
     * The cast holds because both constructors accept only a SQLException. Throwable also rejects
     * initCause once a constructor has set the cause, even to null.
     */
    @Override
    public synchronized SQLException getCause() {
        return (SQLException) super.getCause();
    }
}
