/*
 * Adapts an iterator of Elasticsearch rows, each a map from column name to value, to the
 * cursor-style RelResult interface. next advances the iterator and caches the current map. Each
 * getter turns a 1-based column position into a name through the column list, then converts the
 * value under that key. Getters need a prior next that returned true. Dates and timestamps accept
 * epoch numbers as well as ISO-style text.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.virtual.RelResult;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of an Elasticsearch search, by column position: each row holds the value of each
 * column by its name; the column's SQL type tells how its dates are written.
 */
public class ElasticsearchResult implements RelResult {

    /**
     * The iterator is consumed once, so the result cannot be rewound.
     */
    private final Iterator<Map<String, Object>> mRows;

    private final List<String> mColumns;

    private final Map<String, String> mTypes;

    /**
     * The current row, which is null before the first next call and after the last one.
     */
    private Map<String, Object> mRow;

    /**
     * Counts the rows handed out, so the first row is 1 and the count is 0 before any next call.
     */
    private int mRowNumber;

    /**
     * @param theRows the rows
     * @param theColumns the name of each column, in order
     * @param theTypes the SQL type of each column by name
     */
    public ElasticsearchResult(final Iterator<Map<String, Object>> theRows, final List<String> theColumns, final Map<String, String> theTypes) {
        mRows = theRows;
        mColumns = theColumns;
        mTypes = theTypes;
    }

    /**
     * @return the SQL type of the column (1-based)
     */
    public String getType(final int theCol) {
        // Column 1 maps to mColumns.get(0). A name missing from the type map gives null.
        return mTypes.get(mColumns.get(theCol - 1));
    }

    private Object get(final int theCol) {
        return mRow.get(mColumns.get(theCol - 1));
    }

    @Override
    public boolean next() {
        if (!mRows.hasNext()) {
            mRow = null;
            return false;
        }
        mRow = mRows.next();
        mRowNumber++;
        return true;
    }

    @Override
    public String getString(final int theCol) {
        final Object aValue = get(theCol);
        return aValue == null ? null : aValue.toString();
    }

    @Override
    public Boolean getBoolean(final int theCol) {
        final Object aValue = get(theCol);
        // Values that are not Boolean go through Boolean.valueOf, so the text true in any letter
        // case gives TRUE and anything else, such as 1, gives FALSE.
        return aValue == null ? null : aValue instanceof Boolean ? (Boolean) aValue : Boolean.valueOf(aValue.toString());
    }

    @Override
    public Timestamp getTimestamp(final int theCol) {
        final Object aValue = get(theCol);
        if (aValue == null) {
            return null;
        }
        if (aValue instanceof Number) {
            // epoch milliseconds
            return new Timestamp(((Number) aValue).longValue());
        }
        final String aText = aValue.toString();
        // Three text shapes are tried in turn. Text with an offset such as +02:00 is parsed as
        // given; text without an offset is read as UTC; a bare yyyy-MM-dd is taken as midnight
        // UTC. If the last parse also fails, its DateTimeParseException reaches the caller.
        try {
            return Timestamp.from(OffsetDateTime.parse(aText).toInstant());
        }
        catch (DateTimeParseException theE) {
            try {
                return Timestamp.from(LocalDateTime.parse(aText).toInstant(ZoneOffset.UTC));
            }
            catch (DateTimeParseException theE2) {
                return Timestamp.from(LocalDate.parse(aText).atStartOfDay().toInstant(ZoneOffset.UTC));
            }
        }
    }

    @Override
    public Date getDate(final int theCol) {
        final Object aValue = get(theCol);
        if (aValue == null) {
            return null;
        }
        if (aValue instanceof Number) {
            return new Date(((Number) aValue).longValue());
        }
        final String aText = aValue.toString();
        // Only the first ten characters, the yyyy-MM-dd part, are kept, so a timestamp text is cut
        // to its day. Date.valueOf throws IllegalArgumentException on any other shape.
        return Date.valueOf(aText.length() > 10 ? aText.substring(0, 10) : aText);
    }

    @Override
    public int getRow() {
        return mRowNumber;
    }

    @Override
    public void close() {
        // a scroll is released when its last page has been read
    }
}
