/*
 * Extends the generic result writer with a variables call, so the variable list is given before
 * any solution.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.BindingSet;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Writes the results of select queries: the variables, then the solutions.
 */
public interface SelectQueryResultWriter extends QueryResultWriter<BindingSet> {

    void variables(@Nonnull List<String> theVars) throws ResultWritingFailed;
}
