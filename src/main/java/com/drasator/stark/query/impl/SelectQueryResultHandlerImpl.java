/*
 * Collects the output of a select query. variables() records the column names, and handle()
 * appends each incoming BindingSet in arrival order. result() then wraps both in a
 * SelectQueryResultImpl. The start, end and links callbacks are accepted and ignored.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryResultBuilder;
import com.drasator.stark.query.SelectQueryResultHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

public final class SelectQueryResultHandlerImpl extends QueryResultBuilder<BindingSet>  implements SelectQueryResultHandler {

    private final List<BindingSet> mBindings = new ArrayList<>();
    /**
     * Stays empty until variables() is called, so result() then reports no variables.
     */
    private List<String> mVars = ImmutableList.of();

    @Override
    @Nonnull
    public SelectQueryResultImpl result() {
        // Hands over the list itself, not a copy, so binding sets passed to handle() after this
        // call also reach the result.
        return new SelectQueryResultImpl(mVars, mBindings);
    }

    @Override
    public void variables(@Nonnull List<String> theVars) {
        // Replaces any earlier list, so only the most recent call counts.
        mVars = theVars;
    }

    @Override
    public void links(@Nonnull List<String> theLinks) {
        // NO-OP
    }

    @Override
    public void handle(@Nonnull BindingSet theBindings) {
        mBindings.add(theBindings);
    }

    @Override
    public void start() {
        // NO-OP
    }

    @Override
    public void end() {
        // NO-OP
    }
}
