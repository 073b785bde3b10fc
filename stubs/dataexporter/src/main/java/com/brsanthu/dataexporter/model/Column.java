package com.brsanthu.dataexporter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table: a title, a width in characters and an alignment. A value is written as the text of
 * {@link #format(CellDetails)}, cut into lines of the column width by {@link #align(CellDetails, String, String)}.
 */
public abstract class Column {

    private String mTitle;

    private int mWidth;

    private AlignType mAlign;

    private boolean mGeneratesOwnData = false;

    private CellValueGenerator mCellValueGenerator;

    protected Column(final String theTitle, final int theWidth, final AlignType theAlign) {
        mTitle = theTitle == null ? "" : theTitle;
        mWidth = Math.max(1, theWidth);
        mAlign = theAlign == null ? AlignType.TOP_LEFT : theAlign;
    }

    protected Column(final String theTitle, final AlignType theAlign) {
        this(theTitle, theTitle == null ? 1 : theTitle.length(), theAlign);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String theTitle) {
        mTitle = theTitle;
    }

    public String getName() {
        return mTitle;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(final int theWidth) {
        mWidth = theWidth;
    }

    public AlignType getAlign() {
        return mAlign;
    }

    public void setAlign(final AlignType theAlign) {
        mAlign = theAlign;
    }

    public boolean isGeneratesOwnData() {
        return mGeneratesOwnData;
    }

    public void setGeneratesOwnData(final boolean theGeneratesOwnData) {
        mGeneratesOwnData = theGeneratesOwnData;
    }

    public CellValueGenerator getCellValueGenerator() {
        return mCellValueGenerator;
    }

    public void setCellValueGenerator(final CellValueGenerator theGenerator) {
        mCellValueGenerator = theGenerator;
        mGeneratesOwnData = theGenerator != null;
    }

    /**
     * Returns the text of the value of the cell; an empty string for {@code null}.
     */
    public String format(final CellDetails theCellDetails) {
        final Object aValue = theCellDetails.getCellValue();
        return aValue == null ? "" : aValue.toString();
    }

    /**
     * Returns the number of lines the value of the cell takes in this column.
     */
    public int getMaxRowHeight(final CellDetails theCellDetails) {
        return split(format(theCellDetails)).size();
    }

    /**
     * Returns the lines of the cell: the text cut into pieces of the column width, each padded to the width as the
     * column is aligned horizontally, and blank lines added as the column is aligned vertically up to the height of
     * the row.
     *
     * @param theContainingSpaces a blank line of the width of the column
     */
    public List<String> align(final CellDetails theCellDetails, final String theCellValue, final String theContainingSpaces) {
        final List<String> aPieces = split(theCellValue);
        final List<String> aLines = new ArrayList<>();
        for (String aPiece : aPieces) {
            aLines.add(pad(aPiece, mWidth, mAlign));
        }
        final int aMissing = Math.max(0, theCellDetails.getRowHeight() - aLines.size());
        final String aBlank = " ".repeat(mWidth);
        final int aBefore = mAlign.isBottom() ? aMissing : mAlign.isMiddle() ? aMissing / 2 : 0;
        for (int i = 0; i < aBefore; i++) {
            aLines.add(0, aBlank);
        }
        while (aLines.size() < theCellDetails.getRowHeight()) {
            aLines.add(aBlank);
        }
        return aLines;
    }

    private List<String> split(final String theText) {
        final List<String> aPieces = new ArrayList<>();
        for (String aLine : (theText == null ? "" : theText).split("\r?\n", -1)) {
            if (aLine.isEmpty()) {
                aPieces.add("");
            }
            for (int i = 0; i < aLine.length(); i += mWidth) {
                aPieces.add(aLine.substring(i, Math.min(aLine.length(), i + mWidth)));
            }
        }
        return aPieces;
    }

    /**
     * Pads the text with spaces to the width, as aligned.
     */
    public static String pad(final String theText, final int theWidth, final AlignType theAlign) {
        final int aSpaces = Math.max(0, theWidth - theText.length());
        if (theAlign.isRight()) {
            return " ".repeat(aSpaces) + theText;
        }
        else if (theAlign.isCenter()) {
            return " ".repeat(aSpaces / 2) + theText + " ".repeat(aSpaces - aSpaces / 2);
        }
        return theText + " ".repeat(aSpaces);
    }
}
