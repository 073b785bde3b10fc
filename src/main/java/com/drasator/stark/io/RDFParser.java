/*
 * Contract for format-specific parsers: format() is the key RDFParsers stores the parser under,
 * and parse reads a whole stream and reports its content to the handler. The two-argument parse
 * delegates to the three-argument one with ParserOptions.defaults(), so an implementer writes only
 * the full version.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Parses a document of an {@link RDFFormat} and reports its content to an {@link RDFHandler}; parsers
 * are found with {@link java.util.ServiceLoader}.
 */
public interface RDFParser {

    @Nonnull
    RDFFormat format();

    /**
     * Parses the stream.
     *
     * @throws InvalidRDF if the input is malformed
     */
    void parse(@Nonnull InputStream theStream, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) throws IOException;

    /**
     * Parses the stream with the default options.
     */
    default void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theHandler) throws IOException {
        // Options are fixed at their defaults here; callers that need other settings call the
        // three-argument form directly.
        parse(theStream, theHandler, ParserOptions.defaults());
    }
}
