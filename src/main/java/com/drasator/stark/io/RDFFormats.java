/*
 * Defines the known RDF formats as constants, registers them and their aliases in a
 * SupportedFileFormats table, and looks up formats by file name, MIME type or name. Lookups by
 * file name and by name also find compressed forms: they take off a compression extension or
 * suffix and look up the rest as the base format. compressedFormat and baseFormat add and remove
 * that wrapping without ever nesting one compressed format in another. UNKNOWN_BASE_FORMAT is left
 * out of the table and out of all, so only these compressed lookups reach it.
 */
package com.drasator.stark.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.io.Files;

/**
 * The RDF formats, and their compressed forms: a compressed format is named after its base format and
 * compression (e.g. {@code TURTLE_GZIP}) and its extensions are the base ones followed by the compression's
 * (e.g. {@code ttl.gz}).
 */
public final class RDFFormats {

    public static final RDFFormat NTRIPLES = new RDFFormat.Simple("NTRIPLES", ImmutableList.of("nt"), ImmutableList.of("application/n-triples", "text/plain"),
                                                                  StandardCharsets.UTF_8, false);

    public static final RDFFormat NQUADS = new RDFFormat.Simple("NQUADS", ImmutableList.of("nq"), ImmutableList.of("application/n-quads", "text/x-nquads"),
                                                                StandardCharsets.UTF_8, true);

    public static final RDFFormat TURTLE = new RDFFormat.Simple("TURTLE", ImmutableList.of("ttl"), ImmutableList.of("text/turtle", "application/x-turtle"),
                                                                StandardCharsets.UTF_8, false);

    /**
     * Turtle written with inlined blank nodes and grouped subjects; read as {@link #TURTLE}.
     */
    public static final RDFFormat PRETTY_TURTLE = new RDFFormat.Simple("PRETTY_TURTLE", ImmutableList.of("ttl"), ImmutableList.of("text/turtle"),
                                                                       StandardCharsets.UTF_8, false);

    public static final RDFFormat TRIG = new RDFFormat.Simple("TRIG", ImmutableList.of("trig"), ImmutableList.of("application/trig", "application/x-trig"),
                                                              StandardCharsets.UTF_8, true);

    public static final RDFFormat N3 = new RDFFormat.Simple("N3", ImmutableList.of("n3"), ImmutableList.of("text/n3", "text/rdf+n3"),
                                                            StandardCharsets.UTF_8, false);

    public static final RDFFormat RDFXML = new RDFFormat.Simple("RDF/XML", ImmutableList.of("rdf", "rdfs", "owl", "xml"),
                                                                ImmutableList.of("application/rdf+xml", "application/xml"), StandardCharsets.UTF_8, false);

    public static final RDFFormat BINARY = new RDFFormat.BinaryRDFFormat("BINARY", ImmutableList.of("brf"), ImmutableList.of("application/x-binary-rdf"), true);

    /**
     * The base format of a compressed file that is an archive of files of any format, each known by its
     * own name (e.g. a {@code .zip} file).
     */
    public static final RDFFormat UNKNOWN_BASE_FORMAT = new RDFFormat.Simple("UNKNOWN", ImmutableList.of("unknown"), ImmutableList.of("application/octet-stream"),
                                                                             StandardCharsets.UTF_8, true);

    /**
     * The aliases add other names for the same formats; PRETTY_TURTLE is added after TURTLE,
     * although both use the extension ttl and the MIME type text/turtle.
     */
    private static final SupportedFileFormats<RDFFormat> FORMATS = new SupportedFileFormats<RDFFormat>()
                                                                       .add(TURTLE)
                                                                       .add(NTRIPLES)
                                                                       .add(NQUADS)
                                                                       .add(TRIG)
                                                                       .add(N3)
                                                                       .add(RDFXML)
                                                                       .add(BINARY)
                                                                       .add(PRETTY_TURTLE)
                                                                       .alias("TTL", TURTLE)
                                                                       .alias("NT", NTRIPLES)
                                                                       .alias("N-TRIPLES", NTRIPLES)
                                                                       .alias("NQ", NQUADS)
                                                                       .alias("N-QUADS", NQUADS)
                                                                       .alias("RDFXML", RDFXML)
                                                                       .alias("RDF", RDFXML);

    private RDFFormats() {
        // Throwing also blocks creation through reflection.
        throw new AssertionError();
    }

    /**
     * All the (uncompressed) formats.
     */
    @Nonnull
    public static Stream<RDFFormat> all() {
        // The same formats as the table, without aliases, compressed forms or UNKNOWN_BASE_FORMAT.
        return Stream.of(TURTLE, NTRIPLES, NQUADS, TRIG, N3, RDFXML, BINARY, PRETTY_TURTLE);
    }

    /**
     * The format of a file, by its extension; a compression extension after the format's gives the
     * compressed format ({@code data.ttl.gz}), and a {@code .zip} file of no known format is of the
     * {@link #UNKNOWN_BASE_FORMAT} compressed.
     */
    @Nonnull
    public static Optional<RDFFormat> forFile(@Nonnull final String theFileName) {
        // Only the last extension is taken, lowercased so that DATA.TTL.GZ matches a compression
        // the same way as data.ttl.gz.
        final String aExtension = Files.getFileExtension(theFileName).toLowerCase(Locale.ROOT);
        for (FileFormat.Compression aCompression : FileFormat.Compression.values()) {
            // NONE is skipped, so its extension never splits a name.
            if (aCompression != FileFormat.Compression.NONE && aCompression.extension().equals(aExtension)) {
                // Cuts the extension and its dot from the original name: for data.ttl.gz and a
                // compression with extension gz this leaves data.ttl, looked up as an uncompressed
                // file; lowercasing keeps the length, so the cut falls in the right place.
                final String aBaseName = theFileName.substring(0, theFileName.length() - aExtension.length() - 1);
                final Optional<RDFFormat> aBase = FORMATS.forFileName(aBaseName);
                if (aBase.isPresent()) {
                    return Optional.of(compressedFormat(aBase.get(), aCompression));
                }
                // Once a compression extension matches, the full name is not tried as an
                // uncompressed file: an unknown base gives the compressed UNKNOWN_BASE_FORMAT only
                // for compressions that allow it, else empty.
                return aCompression.supportsUnknownBaseFormat() ? Optional.of(compressedFormat(UNKNOWN_BASE_FORMAT, aCompression)) : Optional.empty();
            }
        }
        return FORMATS.forFileName(theFileName);
    }

    @Nonnull
    public static Optional<RDFFormat> forFile(@Nonnull final Path thePath) {
        final Path aFileName = thePath.getFileName();
        // getFileName is null for a path with no name elements, such as a root, and that gives
        // empty.
        return aFileName == null ? Optional.empty() : forFile(aFileName.toString());
    }

    @Nonnull
    public static Optional<RDFFormat> forFile(@Nonnull final File theFile) {
        return forFile(theFile.getName());
    }

    /**
     * The format of the file, or the given default.
     */
    public static RDFFormat forFile(@Nonnull final File theFile, final RDFFormat theDefault) {
        return forFile(theFile).orElse(theDefault);
    }

    public static RDFFormat forFile(@Nonnull final Path thePath, final RDFFormat theDefault) {
        return forFile(thePath).orElse(theDefault);
    }

    @Nonnull
    public static Optional<RDFFormat> forMime(@Nonnull final String theMimeType) {
        return FORMATS.forMime(theMimeType);
    }

    /**
     * The format of the given name (or alias), ignoring case; a compressed format by its name, e.g.
     * {@code TURTLE_GZIP}.
     */
    @Nonnull
    public static Optional<RDFFormat> forName(@Nonnull final String theName) {
        // The whole name is tried first, so names and aliases that hold an underscore, such as
        // PRETTY_TURTLE, are found before any split.
        final Optional<RDFFormat> aFormat = FORMATS.forName(theName);
        if (aFormat.isPresent()) {
            return aFormat;
        }
        // Splitting at the last underscore lets the base name hold underscores: PRETTY_TURTLE_GZIP
        // gives PRETTY_TURTLE and GZIP; an index of 0 would leave an empty base, so it is
        // excluded.
        final int aIndex = theName.lastIndexOf('_');
        if (aIndex > 0) {
            try {
                // valueOf throws IllegalArgumentException for an unknown suffix, caught below to
                // give empty; a suffix of NONE yields the base format itself through
                // compressedFormat.
                final FileFormat.Compression aCompression = FileFormat.Compression.valueOf(theName.substring(aIndex + 1).toUpperCase(Locale.ROOT));
                final String aBaseName = theName.substring(0, aIndex);
                // UNKNOWN_BASE_FORMAT is not in the table, so its name is matched here directly.
                final Optional<RDFFormat> aBase = aBaseName.equalsIgnoreCase(UNKNOWN_BASE_FORMAT.name()) ? Optional.of(UNKNOWN_BASE_FORMAT) : FORMATS.forName(aBaseName);
                return aBase.map(theBase -> compressedFormat(theBase, aCompression));
            }
            catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * The compression of the format, {@link FileFormat.Compression#NONE} if it is not compressed.
     */
    @Nonnull
    public static FileFormat.Compression compressionOf(@Nonnull final RDFFormat theFormat) {
        return theFormat instanceof RDFFormat.CompressedRDFFormat ? ((RDFFormat.CompressedRDFFormat) theFormat).compression() : FileFormat.Compression.NONE;
    }

    /**
     * The format without its compression.
     */
    @Nonnull
    public static RDFFormat baseFormat(@Nonnull final RDFFormat theFormat) {
        return theFormat instanceof RDFFormat.CompressedRDFFormat ? ((RDFFormat.CompressedRDFFormat) theFormat).base() : theFormat;
    }

    /**
     * The format compressed with the compression.
     */
    @Nonnull
    public static RDFFormat compressedFormat(@Nonnull final RDFFormat theFormat, @Nonnull final FileFormat.Compression theCompression) {
        // Any compression is removed first, so compressing TURTLE_GZIP with another compression
        // gives TURTLE with that compression, not a nested format, and NONE gives the plain base.
        final RDFFormat aBase = baseFormat(theFormat);
        return theCompression == FileFormat.Compression.NONE ? aBase : new RDFFormat.CompressedRDFFormat(aBase, theCompression);
    }

    public static boolean supportsContexts(@Nonnull final RDFFormat theFormat) {
        return theFormat.supportsContexts();
    }
}
