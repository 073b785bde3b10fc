/*
 * Plugs a customised text-table writer into the dataexporter library, so tables are drawn with
 * "-", "+" and "|" in the layout built by createStyle. The writer records the table's columns in
 * writeHeader and walks them in getMaxRowHeight, so writeHeader must run before any row height is
 * measured. The exporter keeps its output stream so another writer can add lines, such as a merged
 * title row, to the same stream.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.RowDetails;
import com.brsanthu.dataexporter.model.Table;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;

import java.io.OutputStream;
import java.util.List;

/**
 * Data exporter writing text tables through {@link FixedTextTableWriter}.
 */
public class TableExporter extends DataExporter {

	private final OutputStream mOut;

	public TableExporter(OutputStream theOut) {
		super(new FixedTextTableWriter(theOut));
		mOut = theOut;
	}

	/**
	 * The stream the table is written to
	 */
	public OutputStream getOutputStream() {
		return mOut;
	}
	
	@Override
	public TextTableExportOptions getOptions() {
		return (TextTableExportOptions) super.getOptions();
	}

	/**
	 * Text table writer with its own border and header printing, used for multi level headers of merged columns.
	 * 
	 * @see com.brsanthu.dataexporter.output.texttable.TextTableWriter
	 */
	public static class FixedTextTableWriter extends TextTableWriter {

		private List<Column> mColumns;

		public FixedTextTableWriter(OutputStream out) {
			// Each writer gets a fresh options object from createOptions, so every writer shares
			// the same null text and border style.
			super(TableExporter.createOptions(), out);
		}
		
		@Override
		protected void printTopBorder() {
			// Each border line goes through the inherited printLine with five intersection pieces
			// from the style followed by the fill string.
			printLine(getStyle().getTopLeftIntersection(), getStyle().getTopLeftRightIntersection(),
					getStyle().getTopCenterIntersection(), getStyle().getTopRightLeftIntersection(),
					getStyle().getTopRightIntersection(), getStyle().getTopBorder());
		}

		@Override
		public void printTopDownBorder() {
			printLine(getStyle().getTopDownLeftIntersection(), getStyle().getTopDownLeftRightIntersection(),
					getStyle().getTopDownCenterIntersection(), getStyle().getTopDownRightLeftIntersection(),
					getStyle().getTopDownRightIntersection(), getStyle().getTopDownBorder());
		}

		@Override
		public void printBottomBorder() {
			printLine(getStyle().getBottomLeftIntersection(), getStyle().getBottomLeftRightIntersection(),
					getStyle().getBottomCenterIntersection(), getStyle().getBottomRightLeftIntersection(),
					getStyle().getBottomRightIntersection(), getStyle().getBottomBorder());
		}

		@Override
		public void printHeaderCells(List<List<String>> headerLines) {
			// Header text uses the divider pieces ("|") instead of intersections, and the header
			// lines take the place of the fill string.
			printLine(getStyle().getTopLeftDivider(), getStyle().getTopLeftRightDivider(),
					getStyle().getTopCenterDivider(), getStyle().getTopRightLeftDivider(), getStyle().getTopRightDivider(), headerLines);
		}

		@Override
		public int getMaxRowHeight(final RowDetails rowDetails) {
			// Starts at 1, so a row whose cells are all empty still takes one line.
			int height = 1;

			for (int columnIndex = 0; columnIndex < mColumns.size(); columnIndex++) {
				final CellDetails cellDetails = new CellDetails(rowDetails, columnIndex);

				Column column = mColumns.get(columnIndex);

				Object cellValue;
				// The value is resolved the same way as for printing: a generator for columns that
				// make their own data, otherwise the row's stored value. It is then set on the
				// cell details so a column such as WordWrapStringColumn can count its wrapped
				// lines.
				if (column.isGeneratesOwnData()) {
					cellValue = column.getCellValueGenerator().generateCellValue(cellDetails);
				}
				else {
					cellValue = rowDetails.getRow().getCellValue(cellDetails);
				}

				cellDetails.setCellValue(cellValue);

				height = Math.max(height, mColumns.get(columnIndex).getMaxRowHeight(cellDetails));
			}

			return height;
		}

		@Override
		public void writeHeader(Table table) {
			// Stored before the inherited header is written; until writeHeader has run, mColumns
			// is null and getMaxRowHeight cannot be used.
			mColumns = table.getColumns();
			super.writeHeader(table);
		}
	}
	
	private static TextTableExportOptions createOptions() {
		TextTableExportOptions aTableOptions = new TextTableExportOptions();
		// Null cells print as a single space, so they keep their place between dividers.
		aTableOptions.setNullString(" ");
		aTableOptions.setStyle(createStyle());
		return aTableOptions;
	}
	
	/*
  ----+-------+-------+------+-------+----
    0 |    10 |    10 |  230 |  7450 | FEE
    0 |    20 |    10 |  145 |  2900 | MOD
    1 |     3 |    10 |   26 |    78 | MSE
    2 |    10 |    10 |   49 |   490 | SCX
	*/
	private static TextTableExportStyle createStyle() {
		String aBorder = "-";
		String aIntersection = "+";
		String aDivider = "|";
		String aSpace = " ";
		
		// Edge pieces pair the intersection with one fill character toward the inside, so left and
		// right edges line up with the "-+-" used between cells.
		String aLeftIntersection = aIntersection + aBorder; // +-
		String aCenterIntersection = aBorder + aIntersection + aBorder; // -+-
		String aRightIntersection = aBorder + aIntersection; // -+
		String aLeftDivider = aDivider + aSpace; // "| "
		String aCenterDivider = aSpace + aDivider + aSpace;
		String aRightDivider = aSpace + aDivider;
		
		// Between cells, border lines use "-+-" and data lines use " | ". Two five-wide cells
		// therefore give "-----" + "-+-" + "-----" above and "   10" + " | " + "   10" within a
		// row, matching the sample above.
		TextTableExportStyle aStyle = new TextTableExportStyle(aCenterIntersection, aBorder, aBorder, aCenterDivider);
		aStyle.setTopLeftIntersection(aLeftIntersection);
		aStyle.setTopRightIntersection(aRightIntersection);
		aStyle.setTopLeftDivider(aLeftDivider);
		aStyle.setTopRightDivider(aRightDivider);
		
		aStyle.setTopDownLeftIntersection(aLeftIntersection);
		aStyle.setTopDownRightIntersection(aRightIntersection);
		
		// The left and right dividers for body rows give "| " and " |" at the outer edges.
		aStyle.setCenterLeftDivider(aLeftDivider);
		aStyle.setCenterRightDivider(aRightDivider);
		
		aStyle.setBottomLeftIntersection(aLeftIntersection);
		aStyle.setBottomRightIntersection(aRightIntersection);
		
		return aStyle;
	}
}
