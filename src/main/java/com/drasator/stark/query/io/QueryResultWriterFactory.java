/*
 * Makes writers for one format. Each call to create gives a new writer bound to the given stream
 * and options, such as those in QueryResultWriterOptions.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.BindingSet;
import com.selrobex.common.base.Options;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Creates the {@link QueryResultWriter writers} of a format; factories are found with {@link java.util.ServiceLoader}.
 */
public interface QueryResultWriterFactory {

    @Nonnull
    QueryResultFormat format();

    /**
     * A writer to the stream; writers of ask results are {@link BooleanQueryResultWriter}s.
     */
    @Nonnull
    QueryResultWriter<BindingSet> create(@Nonnull OutputStream theStream, @Nonnull Options theOptions);
}
