/*
 * Describes a serialization format by name, extensions, MIME types and charset, and defines the
 * Compression enum that wraps raw streams for reading or writing. Each compression maps to its
 * file extension. Its decompress and compress methods pick the matching stream class, and NONE
 * passes the stream through unchanged.
 */
package com.drasator.stark.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * A file format: its name, file extensions, MIME types and character set.
 */
public interface FileFormat {

    @Nonnull
    String name();

    /**
     * The preferred file extension, without the dot.
     */
    @Nonnull
    String defaultExtension();

    /**
     * All the file extensions of the format, the default one first.
     */
    @Nonnull
    Stream<String> extensions();

    @Nonnull
    String defaultMimeType();

    /**
     * All the MIME types of the format, the default one first.
     */
    @Nonnull
    Stream<String> mimeTypes();

    @Nonnull
    Charset charset();

    /**
     * The compressions of files.
     */
    enum Compression {
        NONE(""),
        GZIP("gz"),
        BZIP2("bz2"),
        ZIP("zip");

        private final String mExtension;

        Compression(final String theExtension) {
            mExtension = theExtension;
        }

        /**
         * The file extension of the compression, without the dot; empty for {@link #NONE}.
         */
        @Nonnull
        public String extension() {
            return mExtension;
        }

        /**
         * Whether a compressed file may hold files of any format (an archive), each known by its own name.
         */
        public boolean supportsUnknownBaseFormat() {
            // Only ZIP reports true; GZIP and BZIP2 wrap a single unnamed stream.
            return this == ZIP;
        }

        /**
         * The stream of the decompressed content. For {@link #ZIP}, the content of the first entry.
         */
        @Nonnull
        public InputStream decompress(@Nonnull final InputStream theStream) throws IOException {
            switch (this) {
                case GZIP:
                    // 1 << 16 gives a 65536-byte buffer for the inflater input.
                    return new GZIPInputStream(theStream, 1 << 16);
                case BZIP2:
                    // The true flag makes the reader continue through concatenated bzip2 streams
                    // instead of stopping after the first.
                    return new BZip2CompressorInputStream(theStream, true);
                case ZIP:
                    final ZipInputStream aZip = new ZipInputStream(theStream);
                    // The stream must be advanced to the first entry before reading. The returned
                    // ZipInputStream then reports end of data at the end of that entry, and later
                    // entries are never opened here.
                    aZip.getNextEntry();
                    return aZip;
                default:
                    // NONE returns the caller's stream itself, so closing the result closes it.
                    return theStream;
            }
        }

        /**
         * The stream that compresses what is written to it into the given stream. For {@link #ZIP}, an
         * archive with one entry.
         */
        @Nonnull
        public OutputStream compress(@Nonnull final OutputStream theStream) throws IOException {
            switch (this) {
                case GZIP:
                    return new GZIPOutputStream(theStream, 1 << 16);
                case BZIP2:
                    return new BZip2CompressorOutputStream(theStream);
                case ZIP:
                    // The single entry is named "data". The caller must close or finish the
                    // returned stream so the entry and the archive directory get written.
                    final ZipOutputStream aZip = new ZipOutputStream(theStream);
                    aZip.putNextEntry(new java.util.zip.ZipEntry("data"));
                    return aZip;
                default:
                    return theStream;
            }
        }
    }
}
