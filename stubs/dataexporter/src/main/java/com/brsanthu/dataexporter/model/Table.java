package com.brsanthu.dataexporter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an exported table.
 */
public class Table {

    private List<Column> mColumns = new ArrayList<>();

    public List<Column> getColumns() {
        return mColumns;
    }

    public void setColumns(final List<Column> theColumns) {
        mColumns = new ArrayList<>(theColumns);
    }

    public void addColumn(final Column theColumn) {
        mColumns.add(theColumn);
    }
}
