/*
 * Describes an RDF serialization format and gives two implementations. Simple is a named format
 * with fixed extensions, MIME types and charset. CompressedRDFFormat wraps a base format and a
 * Compression and builds its name and extensions from both. The two equals methods keep the kinds
 * apart, so a compressed format never equals an uncompressed one.
 */
package com.drasator.stark.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * An RDF serialization format. The formats are in {@link RDFFormats}.
 */
public interface RDFFormat extends FileFormat {

    /**
     * Whether the format can hold the contexts (graphs) of statements.
     */
    boolean supportsContexts();

    /**
     * A format given by its name, extensions, MIME types and charset. Two formats are equal by name.
     */
    class Simple implements RDFFormat {

        private final String mName;
        private final List<String> mExtensions;
        private final List<String> mMimeTypes;
        private final Charset mCharset;
        private final boolean mSupportsContexts;

        public Simple(@Nonnull final String theName, @Nonnull final List<String> theExtensions, @Nonnull final List<String> theMimeTypes,
                      @Nonnull final Charset theCharset, final boolean theSupportsContexts) {
            // The first entry of each list is the default, so both must hold one; an empty list
            // throws IllegalArgumentException.
            Preconditions.checkArgument(!theExtensions.isEmpty() && !theMimeTypes.isEmpty(), "a format needs an extension and a MIME type");
            mName = theName;
            // Copied into immutable lists, so later changes to the caller's lists do not reach the
            // format.
            mExtensions = ImmutableList.copyOf(theExtensions);
            mMimeTypes = ImmutableList.copyOf(theMimeTypes);
            mCharset = theCharset;
            mSupportsContexts = theSupportsContexts;
        }

        @Nonnull
        @Override
        public String name() {
            return mName;
        }

        @Nonnull
        @Override
        public String defaultExtension() {
            return mExtensions.get(0);
        }

        @Nonnull
        @Override
        public Stream<String> extensions() {
            return mExtensions.stream();
        }

        @Nonnull
        @Override
        public String defaultMimeType() {
            return mMimeTypes.get(0);
        }

        @Nonnull
        @Override
        public Stream<String> mimeTypes() {
            return mMimeTypes.stream();
        }

        @Nonnull
        @Override
        public Charset charset() {
            return mCharset;
        }

        @Override
        public boolean supportsContexts() {
            return mSupportsContexts;
        }

        @Override
        public boolean equals(final Object theObject) {
            // Equal by name to any uncompressed RDFFormat, so a BinaryRDFFormat and a Simple of
            // the same name are equal; refusing CompressedRDFFormat keeps this symmetric with that
            // class's equals.
            return theObject == this || (theObject instanceof RDFFormat && !(theObject instanceof CompressedRDFFormat)
                                         && ((RDFFormat) theObject).name().equals(mName));
        }

        @Override
        public int hashCode() {
            // The name alone, matching equals.
            return mName.hashCode();
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * A binary format: its content is not text.
     */
    class BinaryRDFFormat extends Simple {

        public BinaryRDFFormat(@Nonnull final String theName, @Nonnull final List<String> theExtensions, @Nonnull final List<String> theMimeTypes,
                               final boolean theSupportsContexts) {
            super(theName, theExtensions, theMimeTypes, StandardCharsets.UTF_8, theSupportsContexts);
        }
    }

    /**
     * A format compressed with a {@link Compression}.
     */
    final class CompressedRDFFormat implements RDFFormat {

        private final RDFFormat mBase;

        private final Compression mCompression;

        public CompressedRDFFormat(@Nonnull final RDFFormat theBase, @Nonnull final Compression theCompression) {
            mBase = Preconditions.checkNotNull(theBase);
            mCompression = Preconditions.checkNotNull(theCompression);
        }

        @Nonnull
        public RDFFormat base() {
            return mBase;
        }

        @Nonnull
        public Compression compression() {
            return mCompression;
        }

        @Nonnull
        @Override
        public String name() {
            // The base name, an underscore, then the compression's constant name, e.g.
            // TURTLE_GZIP; RDFFormats.forName splits such names at the last underscore.
            return mBase.name() + "_" + mCompression.name();
        }

        @Nonnull
        @Override
        public String defaultExtension() {
            return mBase.defaultExtension() + "." + mCompression.extension();
        }

        @Nonnull
        @Override
        public Stream<String> extensions() {
            // Every base extension gets the compression's one appended, e.g. ttl becomes ttl.gz.
            return mBase.extensions().map(theExt -> theExt + "." + mCompression.extension());
        }

        @Nonnull
        @Override
        public String defaultMimeType() {
            // Compression changes neither the MIME type nor the charset, so both come from the
            // base.
            return mBase.defaultMimeType();
        }

        @Nonnull
        @Override
        public Stream<String> mimeTypes() {
            return mBase.mimeTypes();
        }

        @Nonnull
        @Override
        public Charset charset() {
            return mBase.charset();
        }

        @Override
        public boolean supportsContexts() {
            // An archive of unknown base may hold files of any format, including formats with
            // contexts, so such a compression reports contexts even when its base does not.
            return mBase.supportsContexts() || mCompression.supportsUnknownBaseFormat();
        }

        @Override
        public boolean equals(final Object theObject) {
            if (theObject == this) {
                return true;
            }
            else if (theObject instanceof CompressedRDFFormat) {
                final CompressedRDFFormat aOther = (CompressedRDFFormat) theObject;
                // The compressions are compared by identity; RDFFormats.forName obtains them
                // through valueOf, so they are enum constants.
                return mBase.equals(aOther.mBase) && mCompression == aOther.mCompression;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes both parts, consistent with equals.
            return Objects.hash(mBase, mCompression);
        }

        @Override
        public String toString() {
            return name();
        }
    }
}
