package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.ExportOptions;

/**
 * Options of an HTML table.
 */
public class HtmlExportOptions extends ExportOptions {

    private boolean mPrettyPrint = false;

    public boolean isPrettyPrint() {
        return mPrettyPrint;
    }

    /**
     * Whether each element goes on a line of its own, indented.
     */
    public void setPrettyPrint(final boolean thePrettyPrint) {
        mPrettyPrint = thePrettyPrint;
    }
}
