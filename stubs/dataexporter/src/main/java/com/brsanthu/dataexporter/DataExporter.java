package com.brsanthu.dataexporter;

import java.util.Arrays;

import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Row;
import com.brsanthu.dataexporter.model.RowDetails;
import com.brsanthu.dataexporter.model.Table;

/**
 * Exports rows under columns through a {@link DataWriter}: columns are added first, then
 * {@link #startExporting()}, the rows, and {@link #finishExporting()}.
 */
public class DataExporter {

    private final DataWriter mWriter;

    private final Table mTable = new Table();

    private boolean mStarted = false;

    private int mRowCount = 0;

    public DataExporter(final DataWriter theWriter) {
        mWriter = theWriter;
    }

    public ExportOptions getOptions() {
        return mWriter.getOptions();
    }

    public Table getTable() {
        return mTable;
    }

    public void addColumns(final Column... theColumns) {
        if (mStarted) {
            throw new IllegalStateException("Columns cannot be added once exporting started");
        }
        Arrays.stream(theColumns).forEach(mTable::addColumn);
    }

    public void startExporting() {
        if (!mStarted) {
            mStarted = true;
            mWriter.writeHeader(mTable);
        }
    }

    /**
     * Adds a row; a cell without a value holds the null string of the options, which the columns format as any value.
     */
    public void addRow(final Object... theValues) {
        startExporting();
        final Object[] aValues = Arrays.stream(theValues).map(theValue -> theValue == null ? getOptions().getNullString() : theValue).toArray();
        mWriter.writeRow(new RowDetails(mTable, new Row(aValues), mRowCount++));
    }

    public void finishExporting() {
        startExporting();
        mWriter.writeFooter(mTable);
    }
}
