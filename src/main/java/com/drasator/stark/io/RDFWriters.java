/*
 * Mirrors RDFParsers for output: a concurrent map of one writer factory per format, seeded from
 * ServiceLoader and overridable by register. The to methods return an empty Optional when no
 * factory exists, while the write and toString shortcuts throw IllegalArgumentException instead.
 * Every write shortcut drives the writer in the fixed order start, namespaces, statements, end,
 * and none of them closes the output stream.
 */
package com.drasator.stark.io;

import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.selrobex.common.base.Options;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The registry of the {@link RDFWriterFactory writer factories}, registered with {@link ServiceLoader},
 * and shortcuts to write statements.
 */
public final class RDFWriters {

    /**
     * ConcurrentHashMap lets register and lookups run from different threads; a missing format
     * yields null, turned into an empty Optional.
     */
    private static final Map<RDFFormat, RDFWriterFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        for (RDFWriterFactory aFactory : ServiceLoader.load(RDFWriterFactory.class, RDFWriters.class.getClassLoader())) {
            // First factory found per format wins; later duplicates on the class path are ignored.
            FACTORIES.putIfAbsent(aFactory.format(), aFactory);
        }
    }

    private RDFWriters() {
        throw new AssertionError();
    }

    public static void register(@Nonnull final RDFWriterFactory theFactory) {
        // Overwrites any factory already mapped to the format, including one found by
        // ServiceLoader.
        FACTORIES.put(theFactory.format(), theFactory);
    }

    /**
     * A writer of the format to the stream, if the format has a writer.
     */
    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions) {
        // A new writer is created on every call; with no factory the Optional is empty and the
        // stream is left untouched.
        return Optional.ofNullable(FACTORIES.get(theFormat)).map(theFactory -> theFactory.create(theStream, theOptions));
    }

    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat) {
        return to(theStream, theFormat, WriterOptions.defaults());
    }

    /**
     * A writer that declares the namespaces.
     */
    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Namespace> theNamespaces) {
        // Namespaces travel inside the writer options here, so the factory decides how they are
        // used; this is separate from the namespaces that write() reports through namespace().
        return to(theStream, theFormat, WriterOptions.namespaces(theNamespaces));
    }

    /**
     * Writes the statements, with the namespaces, to the writer: start, namespaces, statements, end.
     */
    public static void write(@Nonnull final RDFWriter theWriter, @Nonnull final Iterable<Statement> theStatements, @Nonnull final Iterable<Namespace> theNamespaces) {
        // Delegates to the iterator form, so each call walks the Iterable once from its start.
        write(theWriter, theStatements.iterator(), theNamespaces);
    }

    public static void write(@Nonnull final RDFWriter theWriter, @Nonnull final Iterator<Statement> theStatements, @Nonnull final Iterable<Namespace> theNamespaces) {
        // start comes first, as RDFHandler requires, before any namespace or statement.
        theWriter.start();
        // All namespaces are reported before the first statement, so a format that declares
        // prefixes before use has them in time.
        for (Namespace aNamespace : theNamespaces) {
            theWriter.namespace(aNamespace.prefix(), aNamespace.iri());
        }
        // Consumes the iterator; it is exhausted when this returns.
        while (theStatements.hasNext()) {
            theWriter.handle(theStatements.next());
        }
        // Reached only if every earlier call returned normally; an exception from handle
        // propagates without end being called.
        theWriter.end();
    }

    public static void write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Statement> theStatements,
                             @Nonnull final Iterable<Namespace> theNamespaces) {
        write(writer(theStream, theFormat), theStatements, theNamespaces);
    }

    public static void write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Statement> theStatements) {
        // Namespaces.DEFAULT supplies the prefixes to declare when the caller gives none.
        write(writer(theStream, theFormat), theStatements, com.drasator.stark.Namespaces.DEFAULT);
    }

    public static void write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterator<Statement> theStatements) {
        // Same as the Iterable form but consumes a one-shot iterator.
        write(writer(theStream, theFormat), theStatements, com.drasator.stark.Namespaces.DEFAULT);
    }

    /**
     * The statements written in the format, with the default namespaces.
     */
    @Nonnull
    public static String toString(@Nonnull final Iterable<Statement> theStatements, @Nonnull final RDFFormat theFormat) {
        return toString(theStatements, theFormat, com.drasator.stark.Namespaces.DEFAULT);
    }

    @Nonnull
    public static String toString(@Nonnull final Iterable<Statement> theStatements, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Namespace> theNamespaces) {
        // Writes into memory so the whole output can be returned as a String.
        final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        write(aBytes, theFormat, theStatements, theNamespaces);
        // Decodes with the format's own charset, the same one its writer is expected to encode
        // with, so the text round-trips.
        return new String(aBytes.toByteArray(), theFormat.charset());
    }

    private static RDFWriter writer(final OutputStream theStream, final RDFFormat theFormat) {
        // Turns the empty Optional from to() into an exception naming the format, for the
        // shortcuts that have no way to return nothing.
        return to(theStream, theFormat).orElseThrow(() -> new IllegalArgumentException("No writer for format " + theFormat));
    }
}
