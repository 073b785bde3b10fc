/*
 * Delegates variables, iteration and close to the wrapped select result held in mResult.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link SelectQueryResult} that passes everything to another one; subclasses override what they change.
 */
public class ForwardingSelectQueryResult implements SelectQueryResult {

    /**
     * Protected so subclasses can reach the wrapped result directly.
     */
    protected final SelectQueryResult mResult;

    public ForwardingSelectQueryResult(@Nonnull final SelectQueryResult theResult) {
        mResult = theResult;
    }

    @Nonnull
    @Override
    public List<String> variables() {
        return mResult.variables();
    }

    @Override
    public boolean hasNext() {
        return mResult.hasNext();
    }

    @Override
    public BindingSet next() {
        return mResult.next();
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped result too.
        mResult.close();
    }
}
