/*
 * Holds one table index: its name, type, uniqueness flag and ordered columns. The builder collects
 * columns in any order through addColumn, and build then sorts them by their position in the index
 * and copies them into an immutable list. When multi-column cardinality is switched off, build
 * marks every column except the last as unknown (-1).
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class JdbcIndex {

    private final String mName;
    private final String mType;
    private final boolean mUnique;
    private final ImmutableList<JdbcIndexColumn> mIndexedColumns;

    public JdbcIndex(String theName, String theType, boolean theUnique, ImmutableList theIndexedColumns) {
        mName = theName;
        mType = theType;
        mUnique = theUnique;
        mIndexedColumns = theIndexedColumns;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public boolean isUnique() {
        return mUnique;
    }

    public ImmutableList<JdbcIndexColumn> getIndexedColumns() {
        return mIndexedColumns;
    }

    public static class JdbcIndexBuilder {
        private final String mName;
        private final String mType;
        private final boolean mUnique;
        /**
         * Defaults to true, so column cardinalities are kept unless the caller switches this off.
         */
        private boolean mMultiColumnCardinality = true;
        private List<JdbcIndexColumn> mIndexedColumns;

        public JdbcIndexBuilder(String theName, String theType, boolean theUnique) {
            mName = theName;
            mType = theType;
            mUnique = theUnique;
            mIndexedColumns = new ArrayList<>();
        }

        public JdbcIndexBuilder supportsMultiColumnIndexCardinality(boolean value) {
            mMultiColumnCardinality = value;
            return this;
        }

        public void addColumn(JdbcIndexColumn theColumn) {
            mIndexedColumns.add(theColumn);
        }

        public JdbcIndex build() {
            // Sorting by position within the index puts the columns in key order whatever order
            // they were added in; for example, positions 1, 0 become 0, 1.
            Collections.sort(mIndexedColumns, Comparator.comparing(JdbcIndexColumn::getOrdinalPosition));
            if (!mMultiColumnCardinality) {
                // The loop stops before the last column, so only the full-key cardinality
                // survives; with three columns, entries 0 and 1 become -1.
                for (int i = 0; i < mIndexedColumns.size() - 1; i++) {
                    mIndexedColumns.get(i).setCardinality(-1);
                }
            }
            // The -1 values were set on the column objects themselves, so they also show in any
            // other list holding them.
            return new JdbcIndex(mName, mType, mUnique, ImmutableList.copyOf(mIndexedColumns));
        }
    }
}
