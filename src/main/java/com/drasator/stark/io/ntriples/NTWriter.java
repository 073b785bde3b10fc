/*
 * Writes RDF statements as N-Triples, one "subject predicate object ." line each, and exposes
 * static serialize methods that render single terms, which the N-Quads writer also uses.
 * Statements holding an embedded statement in any position are skipped without output or error.
 * Blank node IDs are rewritten to letters, digits and hex codes, and string-typed literals lose
 * their datatype when XSD_STRING_TO_PLAIN_LITERAL is set. end() flushes the encoding writer but
 * leaves the caller's stream open.
 */
package com.drasator.stark.io.ntriples;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * An N-Triples writer.
 */
public final class NTWriter implements RDFWriter {

    private final OutputStreamWriter mWriter;
    private final Options mOptions;

    NTWriter(final OutputStream theWriter, final Options theOptions) {
        this.mOptions = theOptions;
        // Bytes are encoded with the charset declared by the N-Triples format.
        this.mWriter = new OutputStreamWriter(theWriter, format().charset());
    }

    @Override
    public void end() {
        try {
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed("Unable to flush output after writing is complete", e);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        // NO OP
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        try {
            mWriter.write("# ");
            mWriter.write(theComment);
            // Comment lines end with "\n", while statement lines end with the platform line
            // separator.
            mWriter.write("\n");
        }
        catch (IOException e) {
            throw new WritingFailed("Failed while writing a comment", e);
        }

    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        try {
            Resource aSubject = theStmt.subject();
            IRI aPredicate = theStmt.predicate();
            Value aObject = theStmt.object();

            // Such statements are dropped silently, so fewer lines can be written than statements
            // handled.
            if (aSubject instanceof Statement ||
                aPredicate instanceof Statement ||
                aObject instanceof Statement) {

                // Skip this statement, we don't support writing RDF* at this time
                return;
            }

            serialize(aSubject, mWriter);

            mWriter.append(' ');

            serialize(aPredicate, mWriter);

            mWriter.append(' ');

            serialize(aObject, mWriter);

            mWriter.append(' ');
            mWriter.append('.');
            mWriter.write(System.lineSeparator());
        }
        catch (IOException e) {
            throw new WritingFailed("Failed writing statement", e);
        }
    }

    @Override
    public @Nonnull RDFFormat format() {
        return RDFFormats.NTRIPLES;
    }

    private void serialize(@Nonnull final Value theObj, final Writer theWriter) throws IOException {
        serialize(theObj, mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL), theWriter);
    }

    /**
     * Dispatches on the runtime type; a value that is not an IRI, blank node or literal writes
     * nothing.
     */
    public static void serialize(@Nonnull final Value theObj, final boolean theSimplify, final Writer theWriter) throws IOException {
        if (theObj instanceof IRI) {
            serialize((IRI) theObj, theWriter);
        }
        else if (theObj instanceof BNode) {
            serialize((BNode) theObj, theWriter);
        }
        else if (theObj instanceof Literal) {
            serialize((Literal) theObj, theSimplify, theWriter);
        }
    }

    public static void serialize(@Nonnull final IRI theObj, final Writer theWriter) throws IOException {
        theWriter.write('<');
        // The IRI text goes between the brackets exactly as toString returns it, with no escaping
        // here.
        theWriter.write(theObj.toString());
        theWriter.write('>');
    }

    /**
     * Writes "_:" and a label. An empty ID becomes "genid" plus the hex form of the node's hash
     * code. Otherwise every character that is not a letter or number is replaced by its hex code
     * with no separator, and an ID not starting with a letter gets "genid" plus the hex code of
     * its first character in front; for example "a-b" becomes "_:a2db".
     */
    public static void serialize(@Nonnull final BNode theObj, final Writer theWriter) throws IOException {
        // N-Triples does not allow most Unicode characters in a bnode ID so we replace
        // the non-allowed ones with a simple hex escape
        final String nextId = theObj.id();
        
        theWriter.append("_:");

        if (nextId.isEmpty()) {
            // No custom node ID to write, use our own known ID
            theWriter.append("genid").append(Integer.toHexString(theObj.hashCode()));
        } else {
            // Need to write out custom node ID avoiding illegal characters
            if (!NTriplesUtil.isLetter(nextId.charAt(0))) {
                // N-Triples spec says that BNode IDs have to start with a letter.
                // So we prepend such a letter (using the hex-value of the first
                // character).
                theWriter.append("genid").append(Integer.toHexString(nextId.charAt(0)));
            }

            for (int i = 0; i < nextId.length(); i++) {
                if (NTriplesUtil.isLetterOrNumber(nextId.charAt(i))) {
                    theWriter.append(nextId.charAt(i));
                }
                else {
                    // Escape this character
                    theWriter.append(Integer.toHexString(nextId.charAt(i)));
                }
            }
        }
    }

    public static void serialize(@Nonnull final Literal theObj, final boolean theSimplify, final Writer theWriter) throws IOException {
        // Only a literal typed exactly as Datatype.STRING drops its datatype, and only when
        // simplification is requested; every other type keeps it.
        boolean ignoreDatatype = theObj.datatype() == Datatype.STRING && theSimplify;

        // Write label
        theWriter.append('"').append(NTriplesUtil.escapeString(theObj.label())).append('"');

        // A language tag takes precedence over the datatype, so tagged literals come out as
        // "label"@tag with no "^^" part.
        if (theObj.lang().isPresent()) {
            // Append the language tag
            theWriter.append('@').append(theObj.lang().get());
        }
        else if (!ignoreDatatype) {
            // Append the datatype
            theWriter.append('^').append('^');

            serialize(theObj.datatypeIRI(), theWriter);
        }
    }

    /**
     * Produces a new writer for each stream; from outside this package the package-private
     * constructor is reachable only through this factory.
     */
    public static final class NTWriterFactory implements RDFWriterFactory {

        @Override
        public @Nonnull RDFFormat format() {
            return RDFFormats.NTRIPLES;
        }

        @Override
        public @Nonnull RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            return new NTWriter(theStream, theOptions);
        }
    }
}
