/*
 * A string column whose cells can span several lines. The formatted value is split at the platform
 * line separator, any piece at least as wide as the column is wrapped by WordUtils, and each piece
 * is padded to the column width according to the alignment. getMaxRowHeight reports the resulting
 * line count so the writer can size the row. align then fills shorter cells with blank lines up to
 * that height.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Lists;

public class WordWrapStringColumn extends FormattedColumn {
	
	
	private static final String NEWLINE = SystemUtils.LINE_SEPARATOR;
	
	public WordWrapStringColumn(String theName) {
		this(theName, AlignType.TOP_LEFT);
	}

	public WordWrapStringColumn(String theName, AlignType theAlign) {
		super(theName, "%s", theAlign);
	}
	
	@Override
	public List<String> align(CellDetails theCellDetails, String theCellValue, String theContainingSpaces) {
		// The containing spaces are not used, because splitToLines already pads each line to the
		// column width.
		return alignLines(theCellDetails, theCellValue);
	}

	@Override
	public int getMaxRowHeight(CellDetails theCellDetails) {
		String cellValue = format(theCellDetails);
		List<String> lines = splitToLines(theCellDetails, cellValue);
		return lines.size();
	}

	private List<String> alignLines(CellDetails theCellDetails, String theCellValue) {
		List<String> lines = splitToLines(theCellDetails, theCellValue);

		int width = theCellDetails.getColumn().getWidth();
		int height = theCellDetails.getRowHeight();
		String emptyLine = Strings.repeat(" ", width);
		// For example, a row height of 3 and a one-line cell add two blank lines of width spaces,
		// so neighbouring cells stay level.
		for (int i = lines.size(); i < height; i++) {
			lines.add(emptyLine);
		}

		return lines;
	}

	private List<String> splitToLines(CellDetails theCellDetails, String theCellValue) {
		List<String> lines = Lists.newArrayList();
		int width = theCellDetails.getColumn().getWidth();
		for (String line : Splitter.on(NEWLINE).split(theCellValue)) {
			// With a width of 5, "abc" becomes "abc  " when left-aligned. "abcdefgh" is wrapped
			// with long words broken, which gives "abcde" and "fgh  ".
			if (line.length() < width) {
				lines.add(padLine(line, width));
			}
			else {
				// Passing true lets WordUtils split words longer than the width, so no wrapped
				// piece exceeds the column.
				String wrappedLine = WordUtils.wrap(line, width, SystemUtils.LINE_SEPARATOR, true);
				for (String splitLine : Splitter.on(NEWLINE).splitToList(wrappedLine)) {
					lines.add(padLine(splitLine, width));
				}
			}
		}

		return lines;
	}

	private String padLine(String theLine, int theWidth) {
		AlignType alignType = getAlign();

		if (alignType.isLeft()) {
			return StringUtils.rightPad(theLine, theWidth);
		}
		else if (alignType.isRight()) {
			return StringUtils.leftPad(theLine, theWidth);
		}
		else {
			// Any alignment that is neither left nor right is centred, as with the "%s" merged
			// titles built as TOP_CENTER.
			return StringUtils.center(theLine, theWidth);
		}
	}
}
