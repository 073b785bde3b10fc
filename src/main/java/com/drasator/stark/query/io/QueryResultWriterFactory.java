package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Creates the {@link QueryResultWriter writers} of a format; factories are found with {@link java.util.ServiceLoader}.
 */
public interface QueryResultWriterFactory {

    @Nonnull
    QueryResultFormat format();

    @Nonnull
    <T> QueryResultWriter<T> create(@Nonnull OutputStream theStream, @Nonnull Options theOptions);
}
