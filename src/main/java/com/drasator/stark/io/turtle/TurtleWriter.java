/*
 * Streams RDF statements as Turtle text through a BlockWriter, remembering the last subject and
 * predicate so that consecutive statements can share them. A caller runs start, then any mix of
 * namespace, comment and handle, then end. start writes the configured prefixes, and end
 * terminates the open group and flushes. Each value goes through writeValue, which dispatches to
 * IRI, blank node, literal or quoted-triple output. Declared prefixes accumulate in mNamespaces
 * and shorten later IRIs, and any prefix or comment between statements first closes the current
 * subject group.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.io.block.BlockSpec;
import com.drasator.common.io.block.BlockWriter;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.ntriples.NTriplesUtil;
import com.drasator.stark.vocabs.RDF;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * An {@link RDFWriter} for <a href="https://www.w3.org/TR/turtle/">Turtle</a>: statements of the same
 * subject are grouped while they come one after the other, IRIs are written with the prefixes declared,
 * and numbers and booleans in their short form.
 */
public class TurtleWriter implements RDFWriter {

    /**
     * Accepts either an empty string, or ASCII letters, digits, '_', '-' and '.' that start with a
     * letter, digit or '_' and don't end with '.'. Local names outside this narrower set fall back
     * to full IRIs.
     */
    private static final Pattern LOCAL_NAME = Pattern.compile("([A-Za-z0-9_]([A-Za-z0-9_\\-.]*[A-Za-z0-9_\\-])?)?");

    /**
     * Labels such as "42", "+42" or "-7" can be written bare as integers.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

    /**
     * A decimal needs a '.' followed by at least one digit, so "1.5" and ".5" match but "1." and
     * "3" do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?[0-9]*\\.[0-9]+");

    /**
     * A double needs an exponent, so "1e5", "1.5E-3" and ".5e2" match, while "1.5" does not and
     * stays quoted under the double datatype.
     */
    private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+\\.[0-9]*|\\.?[0-9]+)[eE][+-]?[0-9]+");

    protected final BlockWriter mWriter;

    protected final Options mOptions;

    /**
     * The indentation of the predicates after the first line of a subject.
     */
    protected BlockSpec mBlockSpec = BlockSpec.INDENTED.copy().indentSize(4).immutable();

    protected final NamespacesImpl mNamespaces = new NamespacesImpl();

    /**
     * Non-null only while a subject group is open, from its first handle call until
     * closePreviousStatement.
     */
    protected Resource mLastWrittenSubject;

    /**
     * Compared only when the subject also matches.
     */
    protected IRI mLastWrittenPredicate;

    public TurtleWriter(final OutputStream theStream, final Options theOptions) {
        // The encoding follows the Turtle format's charset.
        mWriter = new BlockWriter(new OutputStreamWriter(theStream, RDFFormats.TURTLE.charset()));
        mOptions = theOptions;
    }

    @Override
    public void start() {
        // Resets the grouping state so the first statement opens a new subject block.
        mLastWrittenSubject = null;
        mLastWrittenPredicate = null;
        // Each configured namespace goes through namespace, so it is both recorded for prefixed
        // names and written as a declaration.
        for (Namespace aNamespace : mOptions.get(WriterOptions.NAMESPACES)) {
            namespace(aNamespace.prefix(), aNamespace.iri());
        }
    }

    @Override
    public void end() {
        try {
            // Closes an open group before the final line break; the stream is flushed here but not
            // closed.
            closePreviousStatement();
            mWriter.println();
            mWriter.flush();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        final Optional<String> aBound = mNamespaces.iri(thePrefix);
        // A prefix already bound to the same IRI writes nothing, so repeated declarations appear
        // once. Binding the prefix to a different IRI writes a new declaration.
        if (aBound.isPresent() && aBound.get().equals(theIRI)) {
            return;
        }
        // Recorded before writing, so IRIs handled afterwards can use the prefix.
        mNamespaces.add(thePrefix, theIRI);
        writeNamespace(thePrefix, theIRI);
    }

    /**
     * Writes a prefix declaration.
     */
    protected void writeNamespace(@Nonnull final String thePrefix, @Nonnull final String theName) {
        try {
            // A declaration cannot sit inside a subject group, so any open group is ended with "
            // ." first.
            closePreviousStatement();
            mWriter.write("@prefix ");
            mWriter.write(thePrefix);
            mWriter.write(": <");
            mWriter.write(TurtleUtil.encodeURIString(theName));
            mWriter.write("> .");
            mWriter.println();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void comment(@Nonnull final String theComment) {
        try {
            closePreviousStatement();
            mWriter.println();
            mWriter.write("# ");
            // Line breaks become spaces, so the whole text stays on the one line that the '#'
            // covers.
            mWriter.write(theComment.replace('\n', ' ').replace('\r', ' '));
            mWriter.println();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        try {
            final Resource aSubject = theStmt.subject();
            final IRI aPredicate = theStmt.predicate();

            // Example: (s p o1), (s p o2), (s q o3) produce "s p o1 , o2 ;" and then "q o3" on an
            // indented line. The " ." is added only when a later call closes the group.
            if (aSubject.equals(mLastWrittenSubject)) {
                if (aPredicate.equals(mLastWrittenPredicate)) {
                    mWriter.write(" , ");
                }
                else {
                    mWriter.write(" ;");
                    mWriter.println();
                    writePredicate(aPredicate);
                    mWriter.write(' ');
                }
            }
            else {
                // Ends the previous group, if any, before the blank line that separates subject
                // blocks.
                closePreviousStatement();
                mWriter.println();
                writeResource(aSubject);
                mWriter.write(' ');
                // The block begins after the subject, so predicates after the first appear on
                // their own lines with the indentation of mBlockSpec.
                mWriter.beginBlock(mBlockSpec);
                writePredicate(aPredicate);
                mWriter.write(' ');
                // The subject is set only here, while the predicate below is updated on every
                // branch, so the next call can compare both.
                mLastWrittenSubject = aSubject;
            }

            writeValue(theStmt.object());
            mLastWrittenPredicate = aPredicate;
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
    }

    /**
     * Ends the statement written last, if any, with its " .".
     */
    protected void closePreviousStatement() {
        if (mLastWrittenSubject != null) {
            try {
                mWriter.write(" .");
                mWriter.endBlock();
            }
            catch (IOException e) {
                throw new WritingFailed(e);
            }
            finally {
                // The state is cleared even when the write fails, so a later call does not try to
                // end the same group again.
                mLastWrittenSubject = null;
                mLastWrittenPredicate = null;
            }
        }
    }

    private void writePredicate(final IRI thePredicate) throws IOException {
        // rdf:type is shortened to the keyword 'a' only in predicate position; writeValue, used
        // inside quoted triples, writes it as an IRI.
        if (thePredicate.equals(RDF.TYPE)) {
            mWriter.write('a');
        }
        else {
            writeIRI(thePredicate);
        }
    }

    protected void writeResource(@Nonnull final Resource theResource) throws IOException {
        writeValue(theResource);
    }

    protected void writeValue(@Nonnull final Value theValue) throws IOException {
        if (theValue instanceof IRI) {
            writeIRI((IRI) theValue);
        }
        else if (theValue instanceof BNode) {
            writeBNode((BNode) theValue);
        }
        else if (theValue instanceof Literal) {
            writeLiteral((Literal) theValue);
        }
        else if (theValue instanceof Statement) {
            // A statement used as a value is written as an RDF-star quoted triple by recursing
            // into its three parts, so nested quoted triples work too.
            final Statement aStmt = (Statement) theValue;
            mWriter.write("<< ");
            writeValue(aStmt.subject());
            mWriter.write(' ');
            writeValue(aStmt.predicate());
            mWriter.write(' ');
            writeValue(aStmt.object());
            mWriter.write(" >>");
        }
        else {
            throw new WritingFailed("Unknown value type: " + theValue);
        }
    }

    /**
     * Writes the IRI as a prefixed name when a declared namespace allows it, else in full.
     */
    protected void writeIRI(@Nonnull final IRI theIRI) throws IOException {
        final String aIRI = theIRI.toString();
        final String aNamespace = theIRI.namespace();
        final Optional<String> aPrefix = mNamespaces.prefix(aNamespace);
        // The local name is whatever follows the namespace string in the IRI text. With prefix ex
        // bound to that namespace, a local part "a.b" gives ex:a.b, while "a." or "a/b" fails
        // LOCAL_NAME and the IRI is written whole between angle brackets.
        final String aLocalName = aIRI.substring(aNamespace.length());
        if (aPrefix.isPresent() && LOCAL_NAME.matcher(aLocalName).matches()) {
            mWriter.write(aPrefix.get());
            mWriter.write(':');
            mWriter.write(aLocalName);
        }
        else {
            mWriter.write('<');
            mWriter.write(TurtleUtil.encodeURIString(aIRI));
            mWriter.write('>');
        }
    }

    protected void writeBNode(@Nonnull final BNode theBNode) throws IOException {
        mWriter.write("_:");
        final String aId = theBNode.id();
        // An id that is empty, or that starts with a character isLetterOrNumber rejects, gets
        // "genid" in front, so "_x" becomes _:genid_x.
        if (aId.isEmpty() || !NTriplesUtil.isLetterOrNumber(aId.charAt(0))) {
            mWriter.write("genid");
        }
        for (int i = 0; i < aId.length(); i++) {
            final char c = aId.charAt(i);
            if (NTriplesUtil.isLetterOrNumber(c) || c == '_' || c == '-') {
                mWriter.write(c);
            }
            else {
                // Other characters are replaced by their hex code without padding, so "a b"
                // becomes _:a20b.
                mWriter.write(Integer.toHexString(c));
            }
        }
    }

    protected void writeLiteral(@Nonnull final Literal theLiteral) throws IOException {
        final String aLabel = theLiteral.label();
        final Datatype aDatatype = theLiteral.datatype();

        // Only literals without a language tag can take the bare forms.
        if (!theLiteral.lang().isPresent()) {
            // A boolean is bare only for the exact labels "true" and "false"; "1" or "TRUE" stays
            // quoted with its datatype.
            if (aDatatype == Datatype.BOOLEAN && (aLabel.equals("true") || aLabel.equals("false"))) {
                mWriter.write(aLabel);
                return;
            }
            else if ((aDatatype == Datatype.INTEGER && INTEGER.matcher(aLabel).matches())
                     || (aDatatype == Datatype.DECIMAL && DECIMAL.matcher(aLabel).matches())
                     || (aDatatype == Datatype.DOUBLE && DOUBLE.matcher(aLabel).matches())) {
                // When NORMALIZE_DATATYPES is set, the label goes through XMLDatatypes.normalize;
                // otherwise it is written as given.
                mWriter.write(mOptions.is(WriterOptions.NORMALIZE_DATATYPES) ? normalize(aLabel, aDatatype) : aLabel);
                return;
            }
        }

        // line breaks are escaped, so that the indentation of blocks never enters a label
        mWriter.write('"');
        mWriter.write(TurtleUtil.encodeString(aLabel));
        mWriter.write('"');

        if (theLiteral.lang().isPresent()) {
            mWriter.write('@');
            mWriter.write(theLiteral.lang().get());
        }
        else if (!(aDatatype == Datatype.STRING && mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL))) {
            mWriter.write("^^");
            writeIRI(theLiteral.datatypeIRI());
        }
    }

    private static String normalize(final String theLabel, final Datatype theDatatype) {
        try {
            return XMLDatatypes.normalize(theLabel, theDatatype);
        }
        catch (IllegalArgumentException e) {
            // A label the normalizer rejects is written unchanged, so normalization never stops a
            // value the pattern already accepted from being written.
            return theLabel;
        }
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.TURTLE;
    }

    /**
     * The factory of {@link TurtleWriter} instances.
     */
    public static final class TurtleWriterFactory implements RDFWriterFactory {

        @Nonnull
        @Override
        public RDFFormat format() {
            return RDFFormats.TURTLE;
        }

        @Nonnull
        @Override
        public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            // Each call returns a new writer over the given stream, and start must still be called
            // before any statements.
            return new TurtleWriter(theStream, theOptions);
        }
    }
}
