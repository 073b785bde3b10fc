package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.ExportOptions;

/**
 * Options of a text table: the options of every format and the {@link TextTableExportStyle style}.
 */
public class TextTableExportOptions extends ExportOptions {

    private TextTableExportStyle mStyle = new TextTableExportStyle("+", "-", "-", "|");

    public TextTableExportStyle getStyle() {
        return mStyle;
    }

    public void setStyle(final TextTableExportStyle theStyle) {
        mStyle = theStyle;
    }
}
