package com.brsanthu.dataexporter.model;

/**
 * A column of text values, left aligned.
 */
public class StringColumn extends Column {

    public StringColumn(final String theTitle) {
        super(theTitle, AlignType.TOP_LEFT);
    }

    public StringColumn(final String theTitle, final int theWidth) {
        super(theTitle, theWidth, AlignType.TOP_LEFT);
    }

    public StringColumn(final String theTitle, final int theWidth, final AlignType theAlign) {
        super(theTitle, theWidth, theAlign);
    }
}
