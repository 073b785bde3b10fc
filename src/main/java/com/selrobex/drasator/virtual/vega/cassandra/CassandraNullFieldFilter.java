/*
 * Wraps a driver ResultSet and drops every row in which any column bound to an assured variable is
 * null. The constructor turns variable indices into column indices through each variable's term
 * map. one and isExhausted share a single-row lookahead: isExhausted may consume and buffer the
 * next passing row, which one then returns first. Paging, bulk and iterator methods throw, so
 * callers must read through one and isExhausted only.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.GettableByIndexData;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.util.concurrent.ListenableFuture;

/**
 * Used to filter out rows that contain a null value for fields which have assured bindings
 */
public class CassandraNullFieldFilter implements ResultSet {

    private final ResultSet mResultSet;

    /**
     * True while nextRow holds a row that passed the filter and has not yet been returned by one.
     */
    private boolean ahead = false;

    private Row nextRow = null;

    private final Set<Integer> mAssuredFields;

    /**
     * Every assured variable must have a binding, otherwise checkNotNull throws. All field
     * references of each term map are collected into a set, so a column shared by several
     * variables is checked once.
     */
    CassandraNullFieldFilter(Set<Integer> assuredVars, ImmutableMap<Integer, TermMap> varBindings, ResultSet resultSet) {
        mResultSet = resultSet;
        mAssuredFields = assuredVars.stream().map(varBindings::get).map(Preconditions::checkNotNull).map(TermMap::getFieldRefs)
                .flatMap(Collection::stream).map(FieldRef::getField).collect(Collectors.toSet());
    }

    private boolean areAnyAssuredFieldsNull(Row row) {
        // With an empty assured set this is always false, so every row passes.
        return mAssuredFields.stream().map(((GettableByIndexData) row)::getObject).anyMatch(Objects::isNull);
    }

    @Override
    public Row one() {
        // Returns the row buffered by isExhausted before reading anything more from the wrapped
        // result.
        if (ahead) {
            final Row row = nextRow;
            ahead = false;
            return row;
        }
        Row row = mResultSet.one();
        // Rows that fail the filter are skipped. The result is null once the wrapped result runs
        // out.
        while (row != null && areAnyAssuredFieldsNull(row)) {
            row = mResultSet.one();
        }
        return row;
    }

    @Override
    public ColumnDefinitions getColumnDefinitions() {
        return mResultSet.getColumnDefinitions();
    }

    @Override
    public boolean wasApplied() {
        return mResultSet.wasApplied();
    }

    @Override
    public boolean isExhausted() {
        // Repeated calls with a row already buffered consume nothing further.
        if (ahead) {
            return false;
        }

        // Failing rows are discarded while searching. The method returns true only when the
        // wrapped result is exhausted with no passing row left.
        while (!mResultSet.isExhausted()) {
            final Row theRow = mResultSet.one();
            Preconditions.checkState(theRow != null, "ResultSet should not return null if not exhausted");

            if (!areAnyAssuredFieldsNull(theRow)) {
                nextRow = theRow;
                ahead = true;
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isFullyFetched() {
        // Methods for paging, bulk reads and iteration are unsupported and always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAvailableWithoutFetching() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<ResultSet> fetchMoreResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Row> all() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Row> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExecutionInfo getExecutionInfo() {
        return mResultSet.getExecutionInfo();
    }

    @Override
    public List<ExecutionInfo> getAllExecutionInfo() {
        return mResultSet.getAllExecutionInfo();
    }
}
