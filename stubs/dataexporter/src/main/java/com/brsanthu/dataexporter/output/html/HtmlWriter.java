package com.brsanthu.dataexporter.output.html;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.brsanthu.dataexporter.DataWriter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.RowDetails;
import com.brsanthu.dataexporter.model.Table;

/**
 * Writes a table as an HTML {@code table} element, the titles in {@code th} cells and the values, escaped, in
 * {@code td} cells.
 */
public class HtmlWriter extends DataWriter {

    private final PrintWriter mOut;

    private List<Column> mColumns;

    public HtmlWriter(final HtmlExportOptions theOptions, final OutputStream theOut) {
        super(theOptions);
        mOut = new PrintWriter(new OutputStreamWriter(theOut, StandardCharsets.UTF_8));
    }

    @Override
    public HtmlExportOptions getOptions() {
        return (HtmlExportOptions) super.getOptions();
    }

    private void print(final int theIndent, final String theText) {
        if (getOptions().isPrettyPrint()) {
            mOut.print("  ".repeat(theIndent));
            mOut.println(theText);
        }
        else {
            mOut.print(theText);
        }
    }

    @Override
    public void writeHeader(final Table theTable) {
        mColumns = theTable.getColumns();
        print(0, "<table>");
        if (getOptions().isPrintHeaders()) {
            print(1, "<tr>");
            for (Column aColumn : mColumns) {
                print(2, "<th>" + escape(aColumn.getTitle()) + "</th>");
            }
            print(1, "</tr>");
        }
        mOut.flush();
    }

    @Override
    public void writeRow(final RowDetails theRowDetails) {
        print(1, "<tr>");
        for (int i = 0; i < mColumns.size(); i++) {
            final Column aColumn = mColumns.get(i);
            final CellDetails aCell = new CellDetails(theRowDetails, i);
            aCell.setColumn(aColumn);
            aCell.setCellValue(aColumn.isGeneratesOwnData()
                               ? aColumn.getCellValueGenerator().generateCellValue(aCell)
                               : theRowDetails.getRow().getCellValue(aCell));
            final String aText = aCell.getCellValue() == null ? getOptions().getNullString() : aColumn.format(aCell);
            print(2, "<td>" + escape(aText) + "</td>");
        }
        print(1, "</tr>");
        mOut.flush();
    }

    @Override
    public void writeFooter(final Table theTable) {
        print(0, "</table>");
        if (!getOptions().isPrettyPrint()) {
            mOut.println();
        }
        mOut.flush();
    }

    static String escape(final String theText) {
        final StringBuilder aBuilder = new StringBuilder();
        for (char aChar : theText.toCharArray()) {
            switch (aChar) {
                case '<': aBuilder.append("&lt;"); break;
                case '>': aBuilder.append("&gt;"); break;
                case '&': aBuilder.append("&amp;"); break;
                case '"': aBuilder.append("&quot;"); break;
                default: aBuilder.append(aChar);
            }
        }
        return aBuilder.toString();
    }
}
