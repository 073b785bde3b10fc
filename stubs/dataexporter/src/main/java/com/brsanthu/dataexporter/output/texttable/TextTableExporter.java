/*
 * Builds a DataExporter on a TextTableWriter, using new default TextTableExportOptions when none
 * are given.
 */
package com.brsanthu.dataexporter.output.texttable;

import java.io.OutputStream;
import java.io.Writer;

import com.brsanthu.dataexporter.DataExporter;

/**
 * Exports a table as text.
 */
public class TextTableExporter extends DataExporter {

    public TextTableExporter(final Writer theOut) {
        this(new TextTableExportOptions(), theOut);
    }

    public TextTableExporter(final TextTableExportOptions theOptions, final Writer theOut) {
        super(new TextTableWriter(theOptions, theOut));
    }

    public TextTableExporter(final OutputStream theOut) {
        super(new TextTableWriter(new TextTableExportOptions(), theOut));
    }

    @Override
    public TextTableExportOptions getOptions() {
        return (TextTableExportOptions) super.getOptions();
    }
}
