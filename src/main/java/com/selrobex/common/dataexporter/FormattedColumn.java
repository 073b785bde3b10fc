package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;

/**
 * A column whose values are written with a {@link String#format} pattern, e.g. {@code %,d}.
 */
public class FormattedColumn extends Column {

	private final String mFormat;

	public FormattedColumn(String theName, String theFormat, AlignType theAlign) {
		super(theName, theAlign);
		mFormat = theFormat;
	}

	public String getFormat() {
		return mFormat;
	}

	@Override
	public String format(CellDetails theCellDetails) {
		final Object aValue = theCellDetails.getCellValue();
		return aValue == null ? "" : String.format(mFormat, aValue);
	}
}
