/*
 * Checks the text table writer against exact expected text: column widths taken from the longest
 * value, centred headers, right-aligned numbers with digit grouping, blank cells for null,
 * wrapping at a maximum width, and merged titles spanning their sub-columns. output returns the
 * number of rows written, and line endings are normalised to \n before comparing.
 */
package com.selrobex.common.dataexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class TextTabularOutputTest {

	@Test
	public void writesRowsAsTextTable() {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		TextTabularOutput aTable = new TextTabularOutput(aOut, Columns.string("Name"), Columns.integer("Count"));
		aTable.addRow("alpha", 12345);
		aTable.addRow("a longer name", 7);
		// A null value prints as an empty cell as wide as its column.
		aTable.addRow(null, 1);

		assertEquals(3, aTable.output());
		// The Name column is 13 wide, the length of "a longer name", and 12345 prints as 12,345.
		assertEquals(String.join("\n",
		                         "+---------------+--------+",
		                         "|     Name      | Count  |",
		                         "+---------------+--------+",
		                         "| alpha         | 12,345 |",
		                         "| a longer name |      7 |",
		                         "|               |      1 |",
		                         "+---------------+--------+", ""),
		             aOut.toString(StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}

	@Test
	public void widthsComeFromPrefetchedRowsAndLaterValuesWrap() {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		TextTabularOutput aTable = new TextTabularOutput(aOut, "Value");
		// With a prefetch limit of 1, only the first row sets the width, and the maximum of 6 caps
		// it. So abcdefghij wraps into abcdef and ghij, while short fits on one line.
		aTable.setPrefetchLimit(1);
		aTable.setMaxColWidth(6);
		aTable.addRow("abcdefghij");
		aTable.addRow("short");

		// Two values for a one-column table are rejected and not counted, so output still reports
		// 2 rows.
		assertThrows(IllegalArgumentException.class, () -> aTable.addRow("a", "b"));
		assertEquals(2, aTable.output());
		assertEquals(String.join("\n",
		                         "+--------+",
		                         "| Value  |",
		                         "+--------+",
		                         "| abcdef |",
		                         "| ghij   |",
		                         "| short  |",
		                         "+--------+", ""),
		             aOut.toString(StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}

	@Test
	public void mergedTitleRowGoesToTheGivenStream() {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// The merged Point title spans 15 characters: two cells 7 wide plus the separator between
		// them.
		TextTabularOutput aTable = new TextTabularOutput(aOut, Columns.merge("Point", Columns.integer("x"), Columns.integer("y")));
		aTable.addRow(1, 2);

		assertEquals(1, aTable.output());
		assertEquals(String.join("\n",
		                         "+---------------+",
		                         "|     Point     |",
		                         "+-------+-------+",
		                         "|   x   |   y   |",
		                         "+-------+-------+",
		                         "|     1 |     2 |",
		                         "+-------+-------+", ""),
		             aOut.toString(StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}
}
