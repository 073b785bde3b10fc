/*
 * Contract for a select-results parser. It names the format it reads and pushes parsed solutions
 * into a handler instead of returning them.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.SelectQueryResultHandler;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Parses the results of select queries in a format; parsers are found with {@link java.util.ServiceLoader}.
 */
public interface SelectQueryResultParser {

    @Nonnull
    QueryResultFormat format();

    /**
     * Parses the results and reports them to the handler.
     *
     * @throws InvalidQueryResults if the results are malformed
     */
    void parse(@Nonnull InputStream theStream, @Nonnull SelectQueryResultHandler theHandler, @Nonnull Options theOptions) throws IOException;

    default void parse(@Nonnull final InputStream theStream, @Nonnull final SelectQueryResultHandler theHandler) throws IOException {
        // Delegates with Options.empty(), so the parser behaves as if no options were set.
        // Implementations only need the three-argument form.
        parse(theStream, theHandler, Options.empty());
    }
}
