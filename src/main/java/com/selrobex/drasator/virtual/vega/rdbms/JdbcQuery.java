/*
 * Holds one SQL string and an open connection until execute runs it. execute creates a statement
 * and passes the result set to JdbcQueryResult with a cleanup that closes the statement and the
 * connection. On an SQLException it closes the connection itself and throws a DrasatorException.
 * cancel works on the statement stored by execute, so it does nothing before execute is called.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.NativeQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcQuery implements NativeQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcQuery.class);

    private Connection mConnection;

    private Statement mStatement;

    private String mQuery;

    private final VegaSqlDialect mDialect;

    public JdbcQuery(final Connection connection,
                     final String sql,
                     final VegaSqlDialect dialect) {
        mConnection = connection;
        mQuery = sql;
        mDialect = dialect;
    }

    @Override
    public JdbcQueryResult execute() {
        // Closes the connection on failure, since no result exists to own it. Close errors are
        // suppressed onto the original exception.
        final Function<Exception, DrasatorException> exceptionHandler = ex -> {
            try {
                mConnection.close();
            }
            catch (final SQLException | RuntimeException e) {
                ex.addSuppressed(e);
            }
            return new DrasatorException(ex);
        };
        try {
            mStatement = mConnection.createStatement();
            final ResultSet rs = mStatement.executeQuery(mQuery);
            // Ownership of the statement and connection moves to the result, which runs this
            // cleanup when closed.
            final AutoCloseable cleanup = () -> AutoCloser.close(mStatement, mConnection);
            return new JdbcQueryResult(cleanup, rs, mDialect);
        }
        catch (final SQLException theSQLException) {
            throw exceptionHandler.apply(theSQLException);
        }
    }

    @Override
    public void cancel(final String theCause) {
        try {
            // Cancelling before execute or after the statement has closed just logs and returns.
            if (mStatement == null || mStatement.isClosed()) {
                LOGGER.debug("Attempted to cancel query on closed JDBC statement");
                return;
            }

            LOGGER.debug("Attempting to cancel JDBC query");
            mStatement.cancel();
        }
        catch (SQLException theSQLException) {
            throw new DrasatorException(theSQLException);
        }

    }

    @Override
    public String toString() {
        return mQuery;
    }
}
