/*
 * Writes a boolean query result as the bare text "true" or "false" through a writer that wraps the
 * given stream in the TEXT format's charset. namespace, links and start do nothing; handle writes
 * and flushes the value, and end flushes again. I/O errors are rethrown as the unchecked
 * ResultWritingFailed. The nested factory builds a new writer for each output stream and ignores
 * the options.
 */
package com.drasator.stark.query.io.text;

import com.selrobex.common.base.Options;
import com.drasator.stark.query.io.BooleanQueryResultWriter;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link BooleanQueryResultWriter} implementation for the {@link QueryResultFormats#TEXT text} format.
 */
public final class TextBooleanQueryResultWriter implements BooleanQueryResultWriter {

    /**
     * The writer receiving the boolean result
     */
    private final Writer mWriter;

    /**
     * Create a new TextBooleanQueryResultWriter
     * @param theOutput the output stream to send the query result
     */
    public TextBooleanQueryResultWriter(OutputStream theOutput) {
        // The stream is wrapped but never closed here; only flush is called, so closing stays with
        // whoever owns theOutput.
        mWriter = new OutputStreamWriter(theOutput, format().charset());
    }

    @Override
    @Nonnull
    public QueryResultFormat format() {
        return QueryResultFormats.TEXT;
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws ResultWritingFailed {
    }

    @Override
    public void links(@Nonnull List<String> theLinks) {
        // no-op
    }

    @Override
    public void handle(@Nonnull Boolean theResult) {
        try {
            // Boolean.toString yields lowercase "true" or "false", which the text parser reads
            // back because it compares ignoring case.
            mWriter.write(theResult.toString());
            // Flushing right after writing means the value reaches the stream even if end is never
            // called.
            mWriter.flush();
        }
        catch (IOException e) {
            // handle declares no checked exception, so the IOException is wrapped in an unchecked
            // ResultWritingFailed.
            throw new ResultWritingFailed(e);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void end() {
        try {
            mWriter.flush();
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * {@link QueryResultWriterFactory Factory} for producing {@link BooleanQueryResultWriter BooleanQueryResultWriters}
     * generating results in the {@link QueryResultFormats#TEXT text} format.
     */
    public static final class BQRWriterFactory implements QueryResultWriterFactory {

        @Override
        @Nonnull
        public QueryResultFormat format() {
            return QueryResultFormats.TEXT;
        }

        @Override
        @Nonnull
        public QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions) {
            // The options are not used; every writer is configured only by its stream.
            return new TextBooleanQueryResultWriter(theOutputStream);
        }
    }
}
