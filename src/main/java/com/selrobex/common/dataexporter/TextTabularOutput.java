package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * The first mPrefetchLimit rows are buffered so that column widths can be sized from their
 * contents. After the flush, widths no longer grow and longer values are wrapped.
 */
public class TextTabularOutput implements LogOutputter {

	private final DataExporter auditLogExporter;
	private final ImmutableList<Column> mColumns;
	private final ImmutableList<MergedColumn> mMergedColumns;

	private final List<Object[]> mPrefetchedRows;
	private int mMinColWidth = 5;
	private int mMaxColWidth = 80;
	private int mPrefetchLimit = 1000;
	private long mResultCount;

	/**
	 * Create a log outputter for the given column names
	 * 
	 * @param theOut
	 * @param theColNames
	 */
	public TextTabularOutput(OutputStream theOut, String... theColNames) {
		// Each name becomes a word-wrapping, left-aligned string column.
		this(theOut, Lists.transform(Arrays.asList(theColNames), Columns::string));
	}

	/**
	 * Create a log outputter for the given columns
	 * 
	 * @param theOut
	 * @param theColumns
	 */
	public TextTabularOutput(OutputStream theOut, Column... theColumns) {
		this(theOut, Arrays.asList(theColumns));
	}

	/**
	 * Create a log outputter for the given colums
	 * 
	 * @param theOut
	 * @param theColumns
	 */
	public TextTabularOutput(OutputStream theOut, Iterable<Column> theColumns) {
		this(new TableExporter(theOut), theColumns);
	}
	
	/**
	 * Create a log outputter writing the given columns through the given exporter
	 * 
	 * @param theExporter
	 * @param theColumns
	 */
	public TextTabularOutput(DataExporter theExporter, Iterable<Column> theColumns) {
		this.auditLogExporter = theExporter;
		final ImmutableList.Builder<Column> aColumnsBuilder = ImmutableList.builder();
		final ImmutableList.Builder<MergedColumn> aMergedColumnsBuilder = ImmutableList.builder();
		boolean hasMergedColumns = false;
		// mColumns holds the leaf columns in order, so each row supplies one value per leaf
		// column. A plain column is wrapped in an untitled merged column so the title row still
		// spans it.
		for (Column aColumn : theColumns)  {
			if (aColumn instanceof MergedColumn) {
				MergedColumn aMergedColumn = (MergedColumn) aColumn;
				aMergedColumnsBuilder.add(aMergedColumn);
				aColumnsBuilder.addAll(aMergedColumn.getColumns());
				hasMergedColumns = true;
			}
			else {
				aMergedColumnsBuilder.add(Columns.merge("", aColumn));
				aColumnsBuilder.add(aColumn);
			}
		}
		
		// Only TableExporter's writer is known to print the title row above the merged columns.
		Preconditions.checkArgument(!hasMergedColumns || theExporter instanceof TableExporter,
				"Merged columns can only be used with table exporter");
		
		mColumns = aColumnsBuilder.build();
		// With no real merged columns this list is empty, and printTopHeader prints nothing.
		mMergedColumns = hasMergedColumns ? aMergedColumnsBuilder.build() : ImmutableList.of();
		mColumns.forEach(auditLogExporter::addColumns);
		mPrefetchedRows = Lists.newArrayList();
	}
	
	/**
	 * Size the columns based on the prefetched rows,
	 * then flush out the rows using the beautified output
	 */
	@Override
	public long output() {
		// The rows are not flushed yet if no more than the limit were added, which is why the
		// comparison must be <=.
		if (mResultCount <= mPrefetchLimit) {
			exportPretechedResults();
		}
		auditLogExporter.finishExporting();
		return mResultCount;
	}

	private void prefetchResult(Object... theRow) {
		mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));
		CellDetails cell = new CellDetails();
		for (int i = 0; i < theRow.length; i++) {
			// Null cells are skipped, so they do not widen the column.
			if (theRow[i] != null) {
				cell.setColumn(mColumns.get(i));
				cell.setCellValue(theRow[i]);
				// The width grows to the widest formatted value, capped at mMaxColWidth. For
				// example, a value of 120 characters with a maximum of 80 gives a width of 80, and
				// the rest wraps. Because ensureWidth never shrinks, a wider earlier width is
				// kept.
				int aColWidth = mColumns.get(i).format(cell).length();
				Columns.ensureWidth(mColumns.get(i), Math.min(mMaxColWidth, aColWidth));
			}
		}
	}
	
	private void printTopHeader() {
		if (!mMergedColumns.isEmpty()) {
			for (MergedColumn aMergedColumn : mMergedColumns) {
				// adjustWidth sums the leaf widths, so it must run after exportPretechedResults
				// has applied the minimum widths.
				aMergedColumn.adjustWidth();
			}
			// The title row is written to the table's own stream. Suppressing the top-down border
			// joins it directly to the column header below.
			TableExporter.FixedTextTableWriter aWriter = new TableExporter.FixedTextTableWriter(((TableExporter) auditLogExporter).getOutputStream()) {
				@Override
				public void printTopDownBorder() {
					
				}
			};
			
			Table aTable = new Table();
			// This is a raw cast because Table takes a List of Column, and every element here is a
			// MergedColumn, which is a Column.
			aTable.setColumns((List) mMergedColumns);
			aWriter.writeHeader(aTable);
		}
	}

	private void exportPretechedResults() {
		for (Column aColumn: mColumns) {
			Columns.ensureWidth(aColumn, mMinColWidth);
		}
		printTopHeader();
		// Exporting starts only after the title row, so the title appears above the column header.
		auditLogExporter.startExporting();		
		for (Object[] aRow: mPrefetchedRows) {
			auditLogExporter.addRow(aRow);
		}
	}

	@Override
	public void addRow(Object... theRow) {
		if (theRow.length != mColumns.size()) {
			throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
		}

		if (mResultCount < mPrefetchLimit) {
			prefetchResult(theRow);
		}
		else {
			// The first row past the limit flushes the buffer, which fixes the widths before this
			// row is written.
			if (mResultCount == mPrefetchLimit) {
				exportPretechedResults();
			}
			auditLogExporter.addRow(theRow);
		}

		mResultCount++;
	}
	
	/**
	 * Get the current prefetch limit
	 * 
	 * @return
	 */
	public int getPrefetchLimit() {
		return mPrefetchLimit;
	}

	/**
	 * Set the prefetch limit
	 * 
	 * @param thePrefetchLimit
	 */
	@Override
	public void setPrefetchLimit(int thePrefetchLimit) {
		mPrefetchLimit = thePrefetchLimit;
	}

	/**
	 * Get the min column width
	 * 
	 * @return
	 */
	public int getMinColWidth() {
		return mMinColWidth;
	}

	/**
	 * Set the min column width
	 * 
	 * @param theMinColWidth
	 */
	public void setMinColWidth(int theMinColWidth) {
		mMinColWidth = theMinColWidth;
	}
	
	/**
	 * Get the max column width
	 * @return
	 */
	public int getMaxColWidth() {
		return mMaxColWidth;
	}
	
	/**
	 * Set the max column width
	 * 
	 * @param theMaxColWidth
	 */
	public void setMaxColWidth(int theMaxColWidth) {
		mMaxColWidth = theMaxColWidth;
	}

	/**
	 * Get the column at the given index
	 * @param theIndex
	 * @return
	 */
	public Column getColumn(int theIndex) {
		return mColumns.get(theIndex);
	}
	
	/**
	 * Get the list of columns
	 * @return
	 */
	public List<Column> getColumns() {
		return Collections.unmodifiableList(mColumns);
	}
	
	
}
