/*
 * Exposes a Cassandra driver ResultSet through the RelResult cursor interface. next loads the
 * following row, and each getter reads a column of that row using 1-based indices, which are
 * shifted to the driver's 0-based ones. Getters need a preceding next call that returned true.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.Dates;
import com.selrobex.drasator.virtual.RelResult;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import shadow.com.google.common.google.common.base.Preconditions;

public class CassandraQueryResult implements RelResult {

    private final ResultSet mWrapped;

    private Row mNext;

    public CassandraQueryResult(ResultSet wrapped) {
        mWrapped = wrapped;
    }

    @Override
    public boolean next() {
        // Replaces the current row. After the last row mNext is null, and next returns false.
        mNext = mWrapped.one();
        return mNext != null;
    }

    private Object getObject(int columnIndex) {
        // Converts a 1-based column to the driver's 0-based index, so column 1 reads index 0.
        return mNext.getObject(columnIndex - 1);
    }

    @Override
    public String getString(int col) {
        // A null column yields null rather than the text "null".
        return Objects.toString(getObject(col), null);
    }

    @Override
    public Boolean getBoolean(int col) {
        return mNext.getBool(col - 1);
    }

    @Override
    public Timestamp getTimestamp(int col) {
        // A null value throws. Both error messages report the 0-based index, so column 3 is
        // reported as 2.
        final Object o = Preconditions.checkNotNull(getObject(col), "Found null Timestamp at column %s", col - 1);

        // Cassandra dates, java.util.Date values and strings parsed by Dates.asDate are accepted.
        // Any other type throws ClassCastException.
        if (o instanceof LocalDate) {
            final LocalDate date = (LocalDate) o;
            return new Timestamp(date.getMillisSinceEpoch());
        } else if (o instanceof Date) {
            long time = ((Date)o).getTime();
            return new Timestamp(time);
        } else if (o instanceof String) {
            Date date = Dates.asDate((String)o);
            return new Timestamp(date.getTime());
        }
        else {
            throw new ClassCastException("Expected Timestamp type for column " + (col-1) + ", found " + o.getClass().getSimpleName());
        }
    }

    @Override
    public java.sql.Date getDate(int col) {
        // Builds the date at midnight in the JVM's default time zone from the year, month and day.
        final LocalDate date = mNext.getDate(col-1);

        final Calendar calendar = Calendar.getInstance();
        final TimeZone timeZone = calendar.getTimeZone();
        // clear zeroes every field, including the time of day, before the date is set.
        calendar.clear();
        calendar.setTimeZone(timeZone);
        // The driver's month is 1-based and Calendar's is 0-based, so March arrives as 3 and is
        // set as 2.
        calendar.set(date.getYear(),
                // 0- vs 1-based months
                date.getMonth() - 1,
                date.getDay());

        return new java.sql.Date(calendar.getTimeInMillis());

    }

    @Override
    public int getRow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {

    }
}
