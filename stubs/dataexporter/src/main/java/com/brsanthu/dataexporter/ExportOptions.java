package com.brsanthu.dataexporter;

/**
 * Options common to all the output formats.
 */
public class ExportOptions {

    private boolean mPrintHeaders = true;

    private String mNullString = "";

    public boolean isPrintHeaders() {
        return mPrintHeaders;
    }

    public void setPrintHeaders(final boolean thePrintHeaders) {
        mPrintHeaders = thePrintHeaders;
    }

    /**
     * Returns the text written for a {@code null} value.
     */
    public String getNullString() {
        return mNullString;
    }

    public void setNullString(final String theNullString) {
        mNullString = theNullString;
    }
}
