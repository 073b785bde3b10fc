package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A single column, which contains all of the given sub columns, allowing for printing something like:
 * 
 *       |                          points                        |
 *       |      x      |      y      |    path     | index       |
 *   ----+-------------+-------------+-------------+-------------+-
 *     0 |       20.00 |       20.00 | 266 147 134 |         399 |
 *     1 |        7.00 |      435.00 | 176 182 173 |         339 |
 *     2 |       12.00 |      434.00 | 230  58 208 |         284 |
 *     3 |        2.00 |      433.00 |  33 180  54 |         196 |
 *     4 |        2.00 |      432.00 | 175 117  14 |         196 |
 *     5 |        1.00 |      430.00 | 107  77 127 |         178 |
 *     6 |        7.00 |      429.00 | 148 123 216 |         105 |
 *     7 |       55.00 |      428.00 | 244 148  18 |         813 |
 *     8 |       16.00 |      428.00 | 220  66 156 |         482 |
 */
public class MergedColumn extends FormattedColumn {
	
	private ImmutableList<Column> columns;
	
	/**
	 * Create a merged column with the given title on top of the given columns 
	 * 
	 * @param theName
	 * @param theColumns
	 */
	public MergedColumn(String theName, Iterable<Column> theColumns) {
		super(theName, "%s", AlignType.TOP_CENTER);
		this.columns = ImmutableList.copyOf(theColumns);
		// The iterable is copied first and the copy is checked, so an empty input is rejected.
		Preconditions.checkArgument(!columns.isEmpty(), "Merged columns cannot be empty");
	}
	
	/**
	 * Get the sub-columns
	 * @return
	 */
	public ImmutableList<Column> getColumns() {
		return columns;
	}
	
	/**
	 * This is called before printing, to expand the last column of the merged column,
	 * if the column is less than min merged column width;
	 */
	public void adjustWidth() {
		// Each gap between sub-columns takes 3 characters for the " | " divider. For example, four
		// columns of width 11 give 44 + 3 * 3 = 53.
		int mergedColumnsWidth = columns.stream().mapToInt(Column::getWidth).sum() + 3 * (columns.size() - 1);
		
		// If the title is wider, the surplus goes to the last sub-column. For example, a title
		// width of 60 against 53 turns a last width of 11 into 18. Otherwise the title is widened
		// to span the sub-columns.
		if (mergedColumnsWidth < getWidth()) {
			Column lastColumn = columns.get(columns.size() - 1);
			lastColumn.setWidth(lastColumn.getWidth() + getWidth() - mergedColumnsWidth);
		}
		else {
			setWidth(mergedColumnsWidth);
		}
	}
}
