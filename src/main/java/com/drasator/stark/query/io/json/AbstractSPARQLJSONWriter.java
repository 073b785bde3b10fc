/*
 * Streams SPARQL JSON results documents through a Jackson generator, one document at a time, and
 * uses boolean flags to track how far the current one has got. start() opens the top object; links
 * and subclass fields go into the head. endHeader() closes the head and, if tuple variables were
 * found, opens results and bindings. end() completes the head if needed, closes the top object and
 * flushes. The next start() resets the flags, so one writer can produce successive documents on
 * the same stream.
 */
package com.drasator.stark.query.io.json;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterOptions;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Base of the writers of the SPARQL JSON results format: the document object, its head (variables and
 * links), and the values of bindings.
 *
 * @param <T> the type of the elements written
 */
public abstract class AbstractSPARQLJSONWriter<T> implements QueryResultWriter<T>, SPARQLJSONConstants {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    protected final JsonGenerator jg;

    protected final Options mOptions;

    /**
     * True between start() and end(). start() does nothing while it is set, and end() does nothing
     * while it is clear.
     */
    protected boolean documentOpen = false;

    protected boolean headerOpen = false;

    protected boolean headerComplete = false;

    /**
     * Only read in this class: endHeader() opens the results object and the bindings array when it
     * is true.
     */
    protected boolean tupleVariablesFound = false;

    protected boolean firstTupleWritten = false;

    protected AbstractSPARQLJSONWriter(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
        try {
            jg = JSON_FACTORY.createGenerator(theStream, JsonEncoding.UTF8);
            // Without this, closing the generator would also close the caller's stream; the stream
            // stays owned by the caller.
            jg.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            if (theOptions.is(QueryResultWriterOptions.PRETTY_PRINT)) {
                jg.useDefaultPrettyPrinter();
            }
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
        mOptions = theOptions;
    }

    @Override
    public void start() throws ResultWritingFailed {
        if (!documentOpen) {
            documentOpen = true;
            // Resetting the flags here lets a writer that has finished one document start a fresh
            // one with a new head.
            headerOpen = false;
            headerComplete = false;
            tupleVariablesFound = false;
            firstTupleWritten = false;
            try {
                jg.writeStartObject();
                writeHeaderFields();
            }
            catch (IOException e) {
                throw new ResultWritingFailed(e);
            }
        }
    }

    /**
     * Writes fields of the document's object that come before the head; none by default.
     */
    protected void writeHeaderFields() throws IOException {
    }

    /**
     * Opens the head object.
     */
    protected void startHeader() throws ResultWritingFailed {
        if (!headerOpen) {
            try {
                jg.writeObjectFieldStart(HEAD);
                headerOpen = true;
            }
            catch (IOException e) {
                throw new ResultWritingFailed(e);
            }
        }
    }

    /**
     * Closes the head object, and opens the bindings when variables were written.
     */
    protected void endHeader() throws ResultWritingFailed {
        if (!headerComplete) {
            try {
                // A document with no links still gets a head, because an empty one is opened here
                // and then closed.
                if (!headerOpen) {
                    startHeader();
                }
                jg.writeEndObject();
                // The results object and the bindings array are left open for the solutions that
                // follow, and must be closed before the top object.
                if (tupleVariablesFound) {
                    jg.writeObjectFieldStart(RESULTS);
                    jg.writeArrayFieldStart(BINDINGS);
                }
                headerComplete = true;
            }
            catch (IOException e) {
                throw new ResultWritingFailed(e);
            }
        }
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws ResultWritingFailed {
        // the JSON format has no namespaces
    }

    @Override
    public void links(@Nonnull final List<String> theLinks) throws ResultWritingFailed {
        // Must come before endHeader(), since the array is written into the head object, which is
        // the current object only until then.
        start();
        startHeader();
        try {
            jg.writeArrayFieldStart(LINK);
            for (String aLink : theLinks) {
                jg.writeString(aLink);
            }
            jg.writeEndArray();
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * Closes the document.
     */
    @Override
    public void end() throws ResultWritingFailed {
        if (!documentOpen) {
            return;
        }
        try {
            // Makes sure a head exists and is closed even when nothing else was written; start()
            // followed by end() gives {"head":{}}.
            endHeader();
            jg.writeEndObject();
            jg.flush();
            documentOpen = false;
        }
        catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * Writes the object of a value: its type, value, and language or datatype.
     */
    protected void writeValue(@Nonnull final Value theValue) throws IOException {
        jg.writeStartObject();
        if (theValue instanceof IRI) {
            jg.writeStringField(TYPE, "uri");
            jg.writeStringField(VALUE, theValue.toString());
        }
        else if (theValue instanceof BNode) {
            jg.writeStringField(TYPE, "bnode");
            jg.writeStringField(VALUE, ((BNode) theValue).id());
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            jg.writeStringField(TYPE, "literal");
            // A language tag wins over any datatype, so a tagged literal never gets a datatype
            // field; chat tagged fr gives type literal, xml:lang fr, value chat.
            if (aLiteral.lang().isPresent()) {
                jg.writeStringField(LANG, aLiteral.lang().get());
            }
            else if (!(aLiteral.datatype() == Datatype.STRING && mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL))) {
                jg.writeStringField(DATATYPE, aLiteral.datatypeIRI().toString());
            }
            jg.writeStringField(VALUE, aLiteral.label());
        }
        else if (theValue instanceof Statement) {
            final Statement aStatement = (Statement) theValue;
            jg.writeStringField(TYPE, "triple");
            jg.writeObjectFieldStart(VALUE);
            // Each term goes back through writeValue, so nested embedded triples recurse to any
            // depth.
            jg.writeFieldName("subject");
            writeValue(aStatement.subject());
            jg.writeFieldName("predicate");
            writeValue(aStatement.predicate());
            jg.writeFieldName("object");
            writeValue(aStatement.object());
            jg.writeEndObject();
        }
        else {
            // This exception is unchecked, unlike the IOException the method declares. The value
            // object opened above is left unclosed in the output.
            throw new ResultWritingFailed("Unknown value type: " + theValue.getClass());
        }
        jg.writeEndObject();
    }
}
