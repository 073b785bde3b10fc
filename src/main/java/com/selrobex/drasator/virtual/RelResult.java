package com.selrobex.drasator.virtual;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The rows a data source returns for a translated query, read one at a time the way a JDBC
 * result set is: {@link #next()} moves to the next row, and the getters read its columns by their
 * 1-based index. Value generators build RDF terms from these rows.
 */
public interface RelResult extends AutoCloseable {

    /**
     * Moves to the next row.
     *
     * @return false when there are no more rows
     */
    boolean next() throws SQLException;

    /**
     * @return the column's value as text, or null if it has none
     */
    String getString(int col) throws SQLException;

    /**
     * @return the column's boolean value, or null if it has none
     */
    Boolean getBoolean(int col) throws SQLException;

    /**
     * @return the column's date and time value, or null if it has none
     */
    Timestamp getTimestamp(int col) throws SQLException;

    /**
     * @return the column's date value, or null if it has none
     */
    Date getDate(int col) throws SQLException;

    /**
     * @return the number of the current row, starting at 1
     */
    int getRow() throws SQLException;
}
