/*
 * Static factories that build preconfigured columns for text tables. Strings become word-wrapping
 * columns, left-aligned unless an alignment is given. Integers and decimals become right-aligned
 * columns with digit grouping. merge groups several columns under one title, and ensureWidth can
 * only ever widen a column.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class Columns {

	public static FormattedColumn string(String theName) {
		return new WordWrapStringColumn(theName);
	}
	
	public static FormattedColumn string(String theName, AlignType theAlign) {
		return new WordWrapStringColumn(theName, theAlign);
	}
	
	public static FormattedColumn integer(String theName) {
		return new FormattedColumn(theName, "%,d", AlignType.TOP_RIGHT);
	}
	
	public static FormattedColumn decimal(String theName) {
		return decimal(theName, 1);
	}
	
	public static FormattedColumn decimal(String theName, int theFractionDigits) {
		// With two fraction digits the pattern becomes "%,1.2f", so 1234.5 prints as 1,234.50,
		// using the default locale's grouping.
		return new FormattedColumn(theName, "%,1." + theFractionDigits + "f", AlignType.TOP_RIGHT);
	}
	
	public static FormattedColumn format(String theName, String theFormat) {
		return new FormattedColumn(theName, theFormat, AlignType.TOP_RIGHT);
	}
	
	public static MergedColumn merge(String theTitle, Column... theColumns) {
		return new MergedColumn(theTitle, ImmutableList.copyOf(theColumns));
	}
	
	public static void ensureWidth(Column theColumn, int theMinWidth) {
		// Widening only: a width of 8 with minimum 5 stays 8, while a width of 3 becomes 5.
		theColumn.setWidth(Math.max(theColumn.getWidth(), theMinWidth));
	}
}
