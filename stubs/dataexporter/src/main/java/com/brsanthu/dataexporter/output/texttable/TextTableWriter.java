/*
 * Prints a table as text through one PrintWriter. writeHeader stores the table's columns and
 * prints the top border, then the titles, each cut into pieces of its column's width and centred,
 * then the line under them. Each writeRow prints the formatted cells over as many lines as its
 * highest cell needs, with the options' null string for null values. writeFooter prints the bottom
 * border. The columns stored by writeHeader drive every later call, so rows written before any
 * header print no lines, and each call flushes the output.
 */
package com.brsanthu.dataexporter.output.texttable;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.brsanthu.dataexporter.DataWriter;
import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.RowDetails;
import com.brsanthu.dataexporter.model.Table;

/**
 * Writes a table as text: a top border, the column titles, a line under them, one or more lines per row (the cells
 * are cut to the column widths and the row is as high as its highest cell) and a bottom border.
 */
public class TextTableWriter extends DataWriter {

    private final PrintWriter mOut;

    private List<Column> mColumns = new ArrayList<>();

    public TextTableWriter(final TextTableExportOptions theOptions, final OutputStream theOut) {
        this(theOptions, new OutputStreamWriter(theOut, StandardCharsets.UTF_8));
    }

    public TextTableWriter(final TextTableExportOptions theOptions, final Writer theOut) {
        super(theOptions);
        mOut = theOut instanceof PrintWriter ? (PrintWriter) theOut : new PrintWriter(theOut);
    }

    @Override
    public TextTableExportOptions getOptions() {
        return (TextTableExportOptions) super.getOptions();
    }

    public TextTableExportStyle getStyle() {
        return getOptions().getStyle();
    }

    @Override
    public void writeHeader(final Table theTable) {
        mColumns = theTable.getColumns();
        printTopBorder();
        if (getOptions().isPrintHeaders()) {
            final List<List<String>> aHeaderLines = new ArrayList<>();
            final int aHeight = mColumns.stream().mapToInt(theColumn -> lines(theColumn.getTitle(), theColumn.getWidth()).size()).max().orElse(1);
            for (Column aColumn : mColumns) {
                final List<String> aLines = new ArrayList<>();
                for (String aLine : lines(aColumn.getTitle(), aColumn.getWidth())) {
                    aLines.add(Column.pad(aLine, aColumn.getWidth(), AlignType.TOP_CENTER));
                }
                while (aLines.size() < aHeight) {
                    aLines.add(" ".repeat(aColumn.getWidth()));
                }
                aHeaderLines.add(aLines);
            }
            printHeaderCells(aHeaderLines);
            printTopDownBorder();
        }
        mOut.flush();
    }

    private static List<String> lines(final String theText, final int theWidth) {
        final List<String> aLines = new ArrayList<>();
        final String aText = theText == null ? "" : theText;
        for (int i = 0; i < Math.max(1, aText.length()); i += Math.max(1, theWidth)) {
            aLines.add(aText.substring(Math.min(i, aText.length()), Math.min(aText.length(), i + Math.max(1, theWidth))));
        }
        return aLines;
    }

    @Override
    public void writeRow(final RowDetails theRowDetails) {
        final int aHeight = getMaxRowHeight(theRowDetails);
        final List<List<String>> aCells = new ArrayList<>();
        for (int i = 0; i < mColumns.size(); i++) {
            final Column aColumn = mColumns.get(i);
            final CellDetails aCell = new CellDetails(theRowDetails, i);
            aCell.setColumn(aColumn);
            aCell.setRowHeight(aHeight);
            aCell.setCellValue(cellValue(theRowDetails, aCell, aColumn));
            final String aText = aCell.getCellValue() == null ? getOptions().getNullString() : aColumn.format(aCell);
            aCells.add(aColumn.align(aCell, aText, " ".repeat(aColumn.getWidth())));
        }
        printRowCells(aCells);
        mOut.flush();
    }

    private static Object cellValue(final RowDetails theRowDetails, final CellDetails theCell, final Column theColumn) {
        return theColumn.isGeneratesOwnData()
               ? theColumn.getCellValueGenerator().generateCellValue(theCell)
               : theRowDetails.getRow().getCellValue(theCell);
    }

    @Override
    public void writeFooter(final Table theTable) {
        printBottomBorder();
        mOut.flush();
    }

    /**
     * Returns the number of lines of the row: that of its highest cell.
     */
    public int getMaxRowHeight(final RowDetails theRowDetails) {
        int aHeight = 1;
        for (int i = 0; i < mColumns.size(); i++) {
            final CellDetails aCell = new CellDetails(theRowDetails, i);
            aCell.setColumn(mColumns.get(i));
            aCell.setCellValue(cellValue(theRowDetails, aCell, mColumns.get(i)));
            if (aCell.getCellValue() != null) {
                aHeight = Math.max(aHeight, mColumns.get(i).getMaxRowHeight(aCell));
            }
        }
        return aHeight;
    }

    protected void printTopBorder() {
        printLine(getStyle().getTopLeftIntersection(), getStyle().getTopLeftRightIntersection(),
                  getStyle().getTopCenterIntersection(), getStyle().getTopRightLeftIntersection(),
                  getStyle().getTopRightIntersection(), getStyle().getTopBorder());
    }

    public void printTopDownBorder() {
        printLine(getStyle().getTopDownLeftIntersection(), getStyle().getTopDownLeftRightIntersection(),
                  getStyle().getTopDownCenterIntersection(), getStyle().getTopDownRightLeftIntersection(),
                  getStyle().getTopDownRightIntersection(), getStyle().getTopDownBorder());
    }

    public void printBottomBorder() {
        printLine(getStyle().getBottomLeftIntersection(), getStyle().getBottomLeftRightIntersection(),
                  getStyle().getBottomCenterIntersection(), getStyle().getBottomRightLeftIntersection(),
                  getStyle().getBottomRightIntersection(), getStyle().getBottomBorder());
    }

    /**
     * Prints the titles, one list of lines per column.
     */
    public void printHeaderCells(final List<List<String>> theHeaderLines) {
        printLine(getStyle().getTopLeftDivider(), getStyle().getTopLeftRightDivider(), getStyle().getTopCenterDivider(),
                  getStyle().getTopRightLeftDivider(), getStyle().getTopRightDivider(), theHeaderLines);
    }

    /**
     * Prints the cells of a row, one list of lines per column.
     */
    public void printRowCells(final List<List<String>> theCellLines) {
        printLine(getStyle().getCenterLeftDivider(), getStyle().getCenterLeftRightDivider(), getStyle().getCenterCenterDivider(),
                  getStyle().getCenterRightLeftDivider(), getStyle().getCenterRightDivider(), theCellLines);
    }

    private String separator(final int theColumn, final String theLeftRight, final String theCenter, final String theRightLeft) {
        return theColumn == 1 ? theLeftRight : theColumn == mColumns.size() - 1 ? theRightLeft : theCenter;
    }

    /**
     * Prints a border line: each column filled with the fill text to its width, between the given intersections.
     */
    protected void printLine(final String theLeft, final String theLeftRight, final String theCenter, final String theRightLeft,
                             final String theRight, final String theFill) {
        final StringBuilder aLine = new StringBuilder(theLeft);
        for (int i = 0; i < mColumns.size(); i++) {
            if (i > 0) {
                aLine.append(separator(i, theLeftRight, theCenter, theRightLeft));
            }
            aLine.append(theFill.repeat(mColumns.get(i).getWidth()));
        }
        mOut.println(aLine.append(theRight));
    }

    /**
     * Prints cells, one list of lines per column, between the given dividers; a column with fewer lines gets blank
     * ones.
     */
    protected void printLine(final String theLeft, final String theLeftRight, final String theCenter, final String theRightLeft,
                             final String theRight, final List<List<String>> theColumnLines) {
        final int aHeight = theColumnLines.stream().mapToInt(List::size).max().orElse(0);
        for (int aLineIndex = 0; aLineIndex < aHeight; aLineIndex++) {
            final StringBuilder aLine = new StringBuilder(theLeft);
            for (int i = 0; i < theColumnLines.size(); i++) {
                if (i > 0) {
                    aLine.append(separator(i, theLeftRight, theCenter, theRightLeft));
                }
                final List<String> aCell = theColumnLines.get(i);
                aLine.append(aLineIndex < aCell.size() ? aCell.get(aLineIndex) : " ".repeat(mColumns.get(i).getWidth()));
            }
            mOut.println(aLine.append(theRight));
        }
    }
}
