/*
 * Describes the columns of a relational result by 1-based index, from 1 to getColumnCount(); every
 * lookup may throw SQLException.
 */
package com.selrobex.drasator.virtual;

import java.sql.SQLException;

/**
 * The columns of a {@link RelResult} whose source describes them (a JDBC result does): their
 * number, names, type names and sizes, by 1-based column index.
 */
public interface RelMetadata {

    int getColumnCount() throws SQLException;

    String getColumnName(int col) throws SQLException;

    String getColumnTypeName(int col) throws SQLException;

    int getColumnSize(int col) throws SQLException;
}
