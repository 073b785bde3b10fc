/*
 * Collects rows of values under fixed column names and renders them as text: toString sizes each
 * column to its widest cell, then writes the header, a rule of dashes and the rows, cells joined
 * by " | " and padded on the right.
 */
package com.selrobex.common.timer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rows of values under named columns, printed by {@link #toString()} as a plain text table with the columns
 * aligned.
 */
public class TableData {

    private final List<String> mColumnNames;

    private final List<List<?>> mRows = new ArrayList<>();

    public TableData(final List<String> theColumnNames) {
        mColumnNames = new ArrayList<>(theColumnNames);
    }

    /**
     * Adds a row; it must have one value for each column.
     */
    public void add(final List<?> theRow) {
        if (theRow.size() != mColumnNames.size()) {
            throw new IllegalArgumentException("Row has " + theRow.size() + " values for " + mColumnNames.size() + " columns");
        }
        // Rows and names are copied, so later changes to the caller's lists do not show in the
        // table.
        mRows.add(new ArrayList<>(theRow));
    }

    @Override
    public String toString() {
        final int[] aWidths = new int[mColumnNames.size()];
        for (int i = 0; i < aWidths.length; i++) {
            // The width starts at the header's length and grows to the longest cell text, a null
            // cell counting as "null" of 4 characters; e.g. header "Count" with cells 3 and 12
            // gives 5.
            aWidths[i] = mColumnNames.get(i).length();
            for (List<?> aRow : mRows) {
                aWidths[i] = Math.max(aWidths[i], Objects.toString(aRow.get(i)).length());
            }
        }

        final StringBuilder aBuilder = new StringBuilder();
        appendRow(aBuilder, mColumnNames, aWidths);
        for (int i = 0; i < aWidths.length; i++) {
            aBuilder.append(i == 0 ? "" : " | ").append("-".repeat(aWidths[i]));
        }
        aBuilder.append('\n');
        for (List<?> aRow : mRows) {
            appendRow(aBuilder, aRow, aWidths);
        }
        return aBuilder.toString();
    }

    private static void appendRow(final StringBuilder theBuilder, final List<?> theRow, final int[] theWidths) {
        for (int i = 0; i < theWidths.length; i++) {
            final String aValue = Objects.toString(theRow.get(i));
            // Every cell, the last included, is padded to its column width, so lines end in spaces
            // when a value is short.
            theBuilder.append(i == 0 ? "" : " | ").append(aValue).append(" ".repeat(theWidths[i] - aValue.length()));
        }
        theBuilder.append('\n');
    }
}
