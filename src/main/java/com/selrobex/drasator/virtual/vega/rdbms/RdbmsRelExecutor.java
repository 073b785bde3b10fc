/*
 * Runs relational queries against a JDBC source. execute renders the RelQuery to SQL through the
 * dialect, opens a passthrough connection and a statement, and returns an ExecutingQuery. The
 * query only runs when getResult is called, which passes ownership of the statement and connection
 * to the JdbcQueryResult. On failure the connection is rolled back when not in auto-commit mode,
 * both resources are closed, and the error is wrapped with the SQL text. cancel works through a
 * dialect-specific handle that is obtained before execution. ResultSetCancellationHandle covers a
 * cancel that races with the arrival of the result set.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;

public class RdbmsRelExecutor implements RelExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsRelExecutor.class);
    
    private final VirtualGraphMetadata mMetadata;

    private final JdbcDataSource mDataSource;

    /**
     * Added to the dialect's cancellation messages when failures are matched, and used as the
     * message of the marker exception.
     */
    private static final String EXPECTED_CANCEL_MSG = "Killed by user";


    public RdbmsRelExecutor(VirtualGraphMetadata theMetadata, JdbcDataSource theDataSource) {
        mMetadata = theMetadata;
        mDataSource = theDataSource;
    }

    @Override
    public ExecutingQuery execute(RelQuery relQuery) {
        final String queryString = mMetadata.getDialect().generateSql(relQuery.getRelNode(), mMetadata.isCharsetHandling());
        Connection conn = mDataSource.getPassthroughConnection();
        // Closes the connection and records any close failure as suppressed on the original
        // exception, then wraps it with the SQL string for diagnosis.
        Function<Exception, DrasatorException> exceptionHandler = ex -> {
            try	{
                conn.close();
            } catch (final SQLException | RuntimeException suppressed) {
                ex.addSuppressed(suppressed);
            }

            return new DrasatorException("Unable to execute virtual graph query. SQL string: " + queryString, ex);
        };
        Statement stmt;
        try {
            stmt = mMetadata.getDialect().createJdbcStatement(conn);
            // The fetch size is optional. A value that is not an integer is logged and ignored,
            // while an SQLException from setFetchSize goes to the exception handler.
            String fetchSizeString = mMetadata.getOptions().getProperty("jdbc.statement.fetch.size");
            if (fetchSizeString != null) {
                try {
                    stmt.setFetchSize(Integer.parseInt(fetchSizeString));
                }
                catch (NumberFormatException ex) {
                    LOGGER.warn("Failed to read jdbc.statement.fetch.size", ex);
                }
            }
        }
        catch (SQLException theThrowables) {
            throw exceptionHandler.apply(theThrowables);
        }

        // Obtained before the query runs so that cancel can act while executeQuery is still
        // blocking. It is null if the dialect fails to provide one.
        final Object cancellationHandle = getCancellationHandle(stmt);


        return new ExecutingQuery() {
            @Override
            public RelResult getResult() {
                try {
                    LOGGER.debug("Executing query ({}):\n{}", mMetadata.iri(), queryString);
                    ResultSet resultSet = stmt.executeQuery(queryString);
                    // If a cancel already ran, setResultSet throws an SQLException. The catch
                    // below then closes the statement and connection.
                    if (cancellationHandle instanceof ResultSetCancellationHandle) {
                        ((ResultSetCancellationHandle) cancellationHandle).setResultSet(resultSet);
                    }
                    // From here on, the result owns the statement and connection and closes both
                    // when it is closed.
                    AutoCloseable autoCloseable = () -> AutoCloser.close(stmt, conn);
                    return new JdbcQueryResult(
                            autoCloseable,
                            resultSet,
                            mDataSource.getDialect());
                } catch (SQLException | RuntimeException ex) {
                    closeQuietly(ex);
                    String fullStack = Throwables.getStackTraceAsString(ex);

                    // A failure whose stack trace contains a known cancellation message gets a
                    // suppressed "Killed by user" marker, so callers can tell a cancel from a real
                    // error.
                    if (getCancellationMessages().stream().anyMatch(fullStack::contains)) {
                        ex.addSuppressed(new DrasatorException(EXPECTED_CANCEL_MSG));
                    }
                    throw exceptionHandler.apply(ex);
                }
            }

            // Each cleanup step runs even if an earlier one fails, and each failure is attached to
            // the original exception. The connection is closed again by the exception handler
            // afterwards.
            private void closeQuietly(Exception ex) {
                try {
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                    }
                } catch (Exception rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
                try {
                    stmt.close();
                } catch (Exception closeEx) {
                    ex.addSuppressed(closeEx);
                }
                try {
                    conn.close();
                } catch (Exception closeEx) {
                    ex.addSuppressed(closeEx);
                }
            }

            @Override
            public void cancel(String theCause) {
                try {
                    // Cancelling a closed statement only logs. Otherwise the dialect cancels using
                    // the handle, which may be null.
                    if (stmt.isClosed()) {
                        LOGGER.debug("Attempted to cancel query on closed JDBC statement");
                    } else {
                        LOGGER.debug("Attempting to cancel query");
                        mMetadata.getDialect().cancelQuery(stmt, cancellationHandle);
                    }
                } catch (SQLException ex) {
                    throw new DrasatorException(ex);
                }
            }
        };
    }

    private Object getCancellationHandle(Statement statement) {
        try {
            return mMetadata.getDialect().getCancellationHandle(statement);
        } catch (SQLException ex) {
            LOGGER.warn("Failed to obtain cancellation handle. Query cancellation may fail", ex);
            return null;
        }
    }

    @Override
    public String explain(RelQuery relQuery) {
        // Returns the same SQL text that execute would run.
        return mMetadata.getDialect().generateSql(relQuery.getRelNode(), mMetadata.isCharsetHandling());
    }

    private List<String> getCancellationMessages() {
        // Adds the executor's own message to the dialect's list before matching.
        List<String> aMsgList = mMetadata.getDialect().getCancellationMessages();
        aMsgList.add(EXPECTED_CANCEL_MSG);
        return aMsgList;
    }


    /**
     * Lets the dialect reach the result set at cancel time. Both methods are synchronized, so
     * after getResultAndSetCanceled runs, a later setResultSet throws instead of storing a result
     * that would never be cancelled.
     */
    public static class ResultSetCancellationHandle {
        private boolean mCanceled = false;
        private ResultSet mResultSet;

        public synchronized  void setResultSet(ResultSet resultSet) throws SQLException {
            if (mCanceled) {
                throw new SQLException("Query canceled");
            }
            mResultSet = resultSet;
        }

        public synchronized ResultSet getResultAndSetCanceled() {
            mCanceled = true;
            return mResultSet;
        }

    }
}
