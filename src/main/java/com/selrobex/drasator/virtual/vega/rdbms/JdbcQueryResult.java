/*
 * Wraps a JDBC ResultSet so callers can step through rows and read typed values and column
 * metadata through the RelResult and RelMetadata interfaces. Row movement and most getters pass
 * straight to the result set. String reads go through the SQL dialect, and boolean reads turn SQL
 * NULL into a null Boolean. Closing releases the result set and then the separate resource object
 * passed in, so this wrapper owns both and closes them together.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.RelMetadata;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class JdbcQueryResult implements RelResult, RelMetadata {
        /**
         * Extra resource owned by this wrapper; close() closes it after the result set.
         */
        private final AutoCloseable mResources;
        private final ResultSet mResultSet;
        private final VegaSqlDialect mDialect;

        public JdbcQueryResult(AutoCloseable theResources, ResultSet resultSet, VegaSqlDialect dialect) {
            mResources = theResources;
            mResultSet = resultSet;
            mDialect = dialect;
        }

        @Override
        public boolean next() throws SQLException {
            return mResultSet.next();
        }

        @Override
        public void close() throws Exception {
            Exception rsCloseException = null;
            try  {
                mResultSet.close();
            } catch (Exception theE) {
                rsCloseException = theE;
            }
            try {
                mResources.close();
            } catch (Exception ex) {
                if (rsCloseException != null) {
                    ex.addSuppressed(rsCloseException);
                }
                throw ex;
            }
            if (rsCloseException != null) {
                throw rsCloseException;
            }
        }

        @Override
        public String getString(int col) throws SQLException {
            // String conversion is left to the dialect, which gets the raw result set and the
            // column index.
            return mDialect.getResultString(mResultSet, col);
        }

        @Override
        public Boolean getBoolean(int col) throws SQLException {
            // JDBC getBoolean yields false for SQL NULL, so wasNull must be checked right after
            // the read to tell a stored false from NULL.
            boolean value = mResultSet.getBoolean(col);
            return mResultSet.wasNull() ? null : Boolean.valueOf(value);
        }

        @Override
        public Timestamp getTimestamp(int col) throws SQLException {
            return mResultSet.getTimestamp(col);
        }

        @Override
        public Date getDate(int col) throws SQLException {
            return mResultSet.getDate(col);
        }

        @Override
        public int getRow() throws SQLException {
            return mResultSet.getRow();
        }

        public ResultSet getResultSet() {
            return mResultSet;
        }



        @Override
        public int getColumnCount() throws SQLException {
            // Metadata getters take 1-based JDBC column indexes and fetch the result set metadata
            // again on each call.
            return mResultSet.getMetaData().getColumnCount();
        }

        @Override
        public String getColumnName(int col) throws SQLException {
            return mResultSet.getMetaData().getColumnName(col);
        }

        @Override
        public String getColumnTypeName(int col) throws SQLException {
            return mResultSet.getMetaData().getColumnTypeName(col);
        }

        public int getColumnType(int col) throws SQLException {
            return mResultSet.getMetaData().getColumnType(col);
        }

        @Override
        public int getColumnSize(int col) throws SQLException {
            // Reports the column's display size, not its declared precision.
            return mResultSet.getMetaData().getColumnDisplaySize(col);
        }
    }
