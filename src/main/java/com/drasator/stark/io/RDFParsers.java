/*
 * Keeps one parser per RDFFormat in a concurrent map, filled once at class load from ServiceLoader
 * and overridable through register. The read methods reduce the format to its base, look up the
 * parser, decompress the stream by the original format, and collect every statement into an
 * insertion-ordered set. The Path variant also takes the format from the file name and owns the
 * stream it opens; the stream variants leave closing to the caller.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;
import com.selrobex.common.base.Options;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The registry of the {@link RDFParser parsers}: those registered with {@link ServiceLoader}, and those
 * {@link #register(RDFParser) registered} at run time (which replace the parser of their format).
 */
public final class RDFParsers {

    /**
     * ConcurrentHashMap lets register run while other threads look parsers up; it never holds null
     * keys or values, so a missing format reads as null and becomes an empty Optional.
     */
    private static final Map<RDFFormat, RDFParser> PARSERS = new ConcurrentHashMap<>();

    static {
        for (RDFParser aParser : ServiceLoader.load(RDFParser.class, RDFParsers.class.getClassLoader())) {
            // putIfAbsent makes the first provider found on the class path win when two declare
            // the same format; later ones are ignored.
            PARSERS.putIfAbsent(aParser.format(), aParser);
        }
    }

    private RDFParsers() {
        throw new AssertionError();
    }

    /**
     * Registers the parser for its format, replacing the parser registered before.
     */
    public static void register(@Nonnull final RDFParser theParser) {
        // put, unlike the loader's putIfAbsent, overwrites any existing entry, so a runtime
        // registration replaces one found by ServiceLoader.
        PARSERS.put(theParser.format(), theParser);
    }

    /**
     * The parser of the format.
     */
    @Nonnull
    public static Optional<RDFParser> forFormat(@Nonnull final RDFFormat theFormat) {
        // Empty when nothing is registered for exactly this format; no base-format fallback
        // happens here, unlike in read.
        return Optional.ofNullable(PARSERS.get(theFormat));
    }

    /**
     * Parses the stream into a set of statements.
     *
     * @throws InvalidRDF               if the input is malformed
     * @throws IllegalArgumentException if no parser is registered for the format
     */
    @Nonnull
    public static Set<Statement> read(@Nonnull final InputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions)
            throws IOException {
        // A format that carries compression is reduced to its base format, so the lookup finds the
        // plain format's parser; the compression itself is handled below.
        final RDFFormat aBaseFormat = RDFFormats.baseFormat(theFormat);
        // A missing parser fails before anything is read from the stream.
        final RDFParser aParser = forFormat(aBaseFormat).orElseThrow(() -> new IllegalArgumentException("No parser for format " + aBaseFormat));
        final CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
        // The decompressor comes from the original format, not the base one, so the parser always
        // sees plain bytes; theStream is not closed here.
        aParser.parse(RDFFormats.compressionOf(theFormat).decompress(theStream), aHandler, theOptions);
        // The handler was filled during parse; duplicate statements have already collapsed in its
        // LinkedHashSet.
        return aHandler.result();
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final InputStream theStream, @Nonnull final RDFFormat theFormat) throws IOException {
        return read(theStream, theFormat, ParserOptions.defaults());
    }

    /**
     * Parses the file, of the format its name gives.
     */
    @Nonnull
    public static Set<Statement> read(@Nonnull final Path theFile) throws IOException {
        // The format comes from the file name alone; an unknown name fails before the file is
        // opened.
        final RDFFormat aFormat = RDFFormats.forFile(theFile).orElseThrow(() -> new IllegalArgumentException("Unknown RDF format of file " + theFile));
        // try-with-resources closes the file even when parsing throws; buffering keeps the
        // parser's small reads off the file system.
        try (InputStream aStream = new BufferedInputStream(Files.newInputStream(theFile))) {
            return read(aStream, aFormat);
        }
    }
}
