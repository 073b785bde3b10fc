package com.drasator.stark.query.io;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResultHandler;

/**
 * Writes the results of select queries.
 */
public interface SelectQueryResultWriter extends QueryResultWriter<BindingSet>, SelectQueryResultHandler {
}
