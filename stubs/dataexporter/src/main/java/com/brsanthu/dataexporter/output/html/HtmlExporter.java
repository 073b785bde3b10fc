package com.brsanthu.dataexporter.output.html;

import java.io.OutputStream;

import com.brsanthu.dataexporter.DataExporter;

/**
 * Exports a table as HTML.
 */
public class HtmlExporter extends DataExporter {

    public HtmlExporter(final HtmlExportOptions theOptions, final OutputStream theOut) {
        super(new HtmlWriter(theOptions, theOut));
    }

    public HtmlExporter(final OutputStream theOut) {
        this(new HtmlExportOptions(), theOut);
    }
}
