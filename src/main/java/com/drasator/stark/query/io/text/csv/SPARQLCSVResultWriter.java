/*
 * Writes select results in SPARQL/CSV style: variables writes the header row once and records the
 * variable order, each handle call writes one row with values in that order, and end flushes.
 * handle fails unless variables ran first. Literals with numeric datatypes are written in
 * normalized form, other literals are quoted only when CSV requires it, and non-literals use their
 * toString. The stream is flushed but never closed, and the nested factory creates one writer per
 * stream.
 */
package com.drasator.stark.query.io.text.csv;

import com.selrobex.common.base.Options;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link SelectQueryResultWriter} implementation for {@link QueryResultFormats#CSV CSV} format in the
 * SPARQL/CSV style.
 */
public final class SPARQLCSVResultWriter implements SelectQueryResultWriter {

    private final Writer mWriter;
    /**
     * Set by the first variables call; it both blocks a second header and lets handle rows
     * through.
     */
    private boolean mHeaderWritten = false;
    /**
     * Empty until the header is written, then holds the variable order that every row follows.
     */
    private List<String> mVars = ImmutableList.of();

    /**
     * Create a new SPARQLCSVResultWriter
     *
     * @param theOutputStream the underlying output stream to use for the query results
     */
    public SPARQLCSVResultWriter(@Nonnull final OutputStream theOutputStream) {
        mWriter = new OutputStreamWriter(theOutputStream, format().charset());
    }

    @Override
    @Nonnull
    public QueryResultFormat format() {
        return QueryResultFormats.CSV;
    }

    @Override
    public void variables(@Nonnull List<String> theVars) {
        if (mHeaderWritten) {
            throw new ResultWritingFailed("Cannot write header to csv more than once");
        }
        mHeaderWritten = true;
        try {
            // Variable names are joined with commas as they are, without quoting.
            mWriter.write(theVars.stream().collect(Collectors.joining(",")));
            mWriter.write(System.lineSeparator());
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }

        mVars = theVars;
    }

    @Override
    public void start() {
        // no-op
    }

    @Override
    public void links(@Nonnull List<String> theLinks) {
        // no-op
    }

    @Override
    public void handle(@Nonnull BindingSet theBindings) throws ResultWritingFailed {
        if (!mHeaderWritten) {
            throw new ResultWritingFailed("Header row is mandatory in SPARQL/CSV results");
        }
        try {
            // Each variable in header order maps to its written value, or to an empty string when
            // unbound; with variables [s, o] and only o bound to the literal x, the row is ",x".
            mWriter.write(mVars.stream().map(v -> theBindings.value(v)
                                                             .map(this::writeValue)
                                                             .orElse(""))
                               .collect(Collectors.joining(",")));
            mWriter.write(System.lineSeparator());
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    private String writeValue(@Nonnull Value theValue) {
        try {
            if (theValue instanceof Literal) {
                return writeLiteral((Literal) theValue);
            }
            else {
                // IRIs and blank nodes are written through toString and are never quoted.
                return theValue.toString();
            }
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    @Nonnull
    private String writeLiteral(@Nonnull Literal literal) throws IOException {
        String aLabel = literal.label();
        boolean quoted = false;
        // Integer, decimal and double literals are returned in normalized lexical form without
        // quoting; if normalize throws, the raw label goes through the quoting rules below
        // instead.
        if (XMLDatatypes.isIntegerDatatype(literal.datatype()) ||
                XMLDatatypes.isDecimalDatatype(literal.datatype()) ||
                literal.datatype() == Datatype.DOUBLE) {
            try {
                return XMLDatatypes.normalize(aLabel, literal.datatype());
            } catch (IllegalArgumentException ignored) {
                // malformed number, just use the un-normalized lexical form
            }
        }
        // A field needs quoting when it holds a comma, CR, LF or double quote; each inner quote is
        // doubled, so the label say "hi" is written as "say ""hi""".
        if (aLabel.contains(",") || aLabel.contains("\r") || aLabel.contains("\n") || aLabel.contains("\"")) {
            // then we need to quote it
            quoted = true;
            aLabel = aLabel.replaceAll("\"", "\"\"");
        }
        final StringBuilder aBuilder = new StringBuilder();
        if (quoted) {
            aBuilder.append("\"");
        }
        aBuilder.append(aLabel);
        if (quoted) {
            aBuilder.append("\"");
        }
        return aBuilder.toString();
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws ResultWritingFailed {
        // no-op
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
     * A {@link QueryResultWriterFactory factory} for producing {@link SelectQueryResultWriter select query result writers}
     * to the {@link QueryResultFormats#CSV CSV} format.
     */
    public static final class CSVRWFactory implements QueryResultWriterFactory {

        @Override
        @Nonnull
        public QueryResultFormat format() {
            return QueryResultFormats.CSV;
        }

        @Override
        @Nonnull
        public QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions) {
            // The options are not used; the factory only passes the stream on.
            return new SPARQLCSVResultWriter(theOutputStream);
        }
    }
}
