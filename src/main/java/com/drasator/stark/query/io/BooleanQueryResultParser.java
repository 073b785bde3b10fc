/*
 * Contract for a reader of ask-query results in one format. QueryResultParsers keys each parser it
 * finds by the format this returns.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.BooleanQueryResultHandler;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Parses the results of ask queries in a format; parsers are found with {@link java.util.ServiceLoader}.
 */
public interface BooleanQueryResultParser {

    /**
     * This is the key under which the parser is registered. A later parser with an equal format is
     * ignored.
     */
    @Nonnull
    QueryResultFormat format();

    /**
     * Parses the result and reports it to the handler.
     *
     * @throws InvalidQueryResults if the result is malformed
     */
    void parse(@Nonnull InputStream theStream, @Nonnull BooleanQueryResultHandler theHandler, @Nonnull Options theOptions) throws IOException;
}
