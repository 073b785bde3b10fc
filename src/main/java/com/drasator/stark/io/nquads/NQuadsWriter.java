/*
 * Writes RDF statements as N-Quads text, one statement per line: subject, predicate, object and,
 * for statements outside the default graph, the context, separated by single spaces and closed by
 * " .". Each term is rendered by the static NTWriter.serialize helpers, so terms look exactly as
 * in N-Triples output, and the XSD_STRING_TO_PLAIN_LITERAL option is read for every term. Output
 * passes through an encoding writer that end() flushes but never closes, so callers must call
 * end() before relying on the bytes in the stream.
 */
package com.drasator.stark.io.nquads;

import com.selrobex.common.base.Options;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.ntriples.NTWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

public final class NQuadsWriter implements RDFWriter {

    private final Writer mWriter;
    private final Options mOptions;

    NQuadsWriter(final OutputStream theWriter, final Options theOptions) {
        // Bytes are encoded with the charset declared by the N-Quads format rather than the
        // platform default.
        this.mWriter = new OutputStreamWriter(theWriter, format().charset());
        this.mOptions = theOptions;
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        try {
            mWriter.write("# ");
            mWriter.write(theComment);
            mWriter.write(System.lineSeparator());
        }
        catch (IOException e) {
            throw new WritingFailed("Failed while writing a comment", e);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        // NO-OP
    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        try {
            serialize(theStmt.subject(), mWriter);
            // Code point 32 is a single space between terms.
            mWriter.write(32);
            serialize(theStmt.predicate(), mWriter);
            mWriter.write(32);
            serialize(theStmt.object(), mWriter);
            // Statements in the default graph get no fourth term, so they come out as plain
            // triples.
            if (!Values.isDefaultGraph(theStmt.context())) {
                mWriter.write(32);
                serialize(theStmt.context(), mWriter);
            }
            mWriter.write(" .");
            mWriter.write(System.lineSeparator());
        }
        catch (IOException e) {
            throw new WritingFailed("Failed writing statement", e);
        }
    }

    private void serialize(@Nonnull final Value theObj, final Writer theWriter) throws IOException {
        NTWriter.serialize(theObj, mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL), theWriter);
    }

    @Override
    public void end() {
        try {
            // Only flushes; the underlying stream stays open and remains the caller's to close.
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed("Unable to flush output after writing is complete", e);
        }
    }

    @Override
    public @Nonnull RDFFormat format() {
        return RDFFormats.NQUADS;
    }

    /**
     * Creates a new writer for each stream, each with its own encoder and option set.
     */
    public static final class NQuadsWriterFactory implements RDFWriterFactory {

        @Override
        public @Nonnull RDFFormat format() {
            return RDFFormats.NQUADS;
        }

        @Override
        public @Nonnull RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            return new NQuadsWriter(theStream, theOptions);
        }
    }
}
