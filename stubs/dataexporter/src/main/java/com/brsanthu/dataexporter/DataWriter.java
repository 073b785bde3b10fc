package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.RowDetails;
import com.brsanthu.dataexporter.model.Table;

/**
 * Writes a table in one output format, as a {@link DataExporter} hands it over.
 */
public abstract class DataWriter {

    private final ExportOptions mOptions;

    protected DataWriter(final ExportOptions theOptions) {
        mOptions = theOptions;
    }

    public ExportOptions getOptions() {
        return mOptions;
    }

    /**
     * Writes the start of the table and, if the options ask for it, the titles of the columns.
     */
    public abstract void writeHeader(Table theTable);

    public abstract void writeRow(RowDetails theRowDetails);

    /**
     * Writes the end of the table and flushes the output.
     */
    public abstract void writeFooter(Table theTable);
}
