/*
 * Service-provider contract that RDFWriters loads: format() is the registry key, and create builds
 * a writer bound to one output stream and one set of options.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Creates the {@link RDFWriter writers} of a format; factories are found with {@link java.util.ServiceLoader}.
 */
public interface RDFWriterFactory {

    @Nonnull
    RDFFormat format();

    @Nonnull
    RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions);
}
