/*
 * Converts RDF values (IRIs, blank nodes, literals and statements) to bytes and back, and predicts
 * how many bytes each encoding takes. Every encoding starts with one tag byte followed by its
 * strings. write dispatches on the runtime type to the write helpers, and read switches on the tag
 * to rebuild the value. Statements are encoded by recursing into their parts. sizeOf follows the
 * same branches as write, so its count matches the layout that write produces.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Charsets;

/**
 * The tag constants are only ever compared with ==, never combined, so each encoded value begins
 * with exactly one of them.
 */
public class ValueSerializer implements ExtendedObjectSerializer<Value>, SizeFunction<Value> {

    /**
     * Values for serializing different types of values.
     */
    public static final byte URI = 0, BNODE = 1, LITERAL = 2, TYPED_LITERAL = 4, LANG_LITERAL = 8, TRIPLE = 16, QUAD = 32;

    /**
     * {@inheritDoc}
     */
    @Override
    public int sizeOf(final Value theValue) {
        if (theValue instanceof IRI) {
            return 1 + stringSize(theValue.toString());
        }
        else if (theValue instanceof BNode) {
            return 1 + stringSize(((BNode) theValue).id());
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            // The language test comes first, so a literal with a language tag is counted as label
            // plus language and never as label plus datatype; writeLiteral checks in the same
            // order.
            if (Literal.isLanguageLiteral(aLiteral)) {
                return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.lang().get());
            }
            else if (aLiteral.datatype() != Datatype.STRING) {
                return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.datatypeIRI().toString());
            }
            else {
                // A plain string literal carries only its label; for example, label "abc" gives 1
                // + 4 + 3 = 8 bytes.
                return 1 + stringSize(aLiteral.label());
            }
        }
        else {
            // Any other value is cast to Statement here, so a type outside the four families ends
            // in ClassCastException, while write throws IllegalArgumentException for it.
            return sizeOf((Statement) theValue);
        }
    }
    
    protected int sizeOf(final Statement stmt) {
        // The count is one tag byte plus the nested sizes, and the context adds nothing for the
        // default graph, matching the TRIPLE form. A triple of three IRIs of 10 ASCII bytes each
        // gives 1 + 3 × 15 = 46.
        return 1
                        + sizeOf(stmt.subject())
                        + sizeOf(stmt.predicate())
                        + sizeOf(stmt.object())
                        + (Values.isDefaultGraph(stmt.context()) ? 0 : sizeOf(stmt.context()));
    }
    
    protected int stringSize(final String theString) {
        // Counts a four-byte length prefix plus the UTF-8 byte length rather than the char count;
        // for example, "é" gives 4 + 2 = 6.
        return 4 + theString.getBytes(Charsets.UTF_8).length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value read(final ByteReader theReader) throws IOException {
        // The header byte picks the branch, and each branch reads its strings in the order the
        // matching write helper wrote them.
        final byte aHeader = theReader.readByte();

        final Value aValue;

        if (aHeader == URI) {
            aValue = Values.iri(theReader.readString());
        }
        else if (aHeader == BNODE) {
            aValue = Values.bnode(theReader.readString());
        }
        else if (aHeader == TYPED_LITERAL) {
            // The label is read before the datatype IRI, mirroring writeLiteral.
            aValue = Values.literal(theReader.readString(), Values.iri(theReader.readString()));
        }
        else if (aHeader == LANG_LITERAL) {
            aValue = Values.literal(theReader.readString(), theReader.readString());
        }
        else if (aHeader == LITERAL) {
            aValue = Values.literal(theReader.readString());
        }
        else if (aHeader == TRIPLE || aHeader == QUAD) {
            // Statement parts are full nested values with their own headers, read recursively; the
            // casts need the subject to decode as a resource and the predicate as an IRI.
            final Resource s = (Resource) read(theReader);
            final IRI p = (IRI) read(theReader);
            final Value o = read(theReader);
            // A TRIPLE tag has no context on the stream, so the default graph is supplied instead
            // of reading a fourth value.
            final Resource g = aHeader == TRIPLE ? Values.DEFAULT_GRAPH : (Resource) read(theReader);
            aValue = Values.statement(s, p, o, g);
        }
        else {
            // An unknown tag stops the read here instead of being decoded as some other type.
            throw new IllegalArgumentException("Unrecognized value type: " + aHeader);
        }

        return aValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(final Value theValue, final ByteWriter theWriter) throws IOException {
        // Checks each of the four value families in turn and rejects anything outside them.
        if (theValue instanceof IRI) {
            writeURI((IRI) theValue, theWriter);
        }
        else if (theValue instanceof BNode) {
            writeBNode((BNode) theValue, theWriter);
        }
        else if (theValue instanceof Literal) {
            writeLiteral((Literal) theValue, theWriter);
        }
        else if (theValue instanceof Statement){
            writeStatement((Statement)theValue, theWriter);
        }
        else {
            throw new IllegalArgumentException("Unrecognized value type (" + theValue.getClass() + "): " + theValue);
        }
    }

    /**
     * Write the URI instance.
     *
     * @param theURI
     * @param theWriter
     * @throws IOException
     */
    protected final void writeURI(final IRI theURI, final ByteWriter theWriter) throws IOException {
        theWriter.writeByte(URI);
        theWriter.writeString(theURI.toString());
    }

    /**
     * Write the BNode instance.
     *
     * @param theNode
     * @param theWriter
     * @throws IOException
     */
    protected final void writeBNode(final BNode theNode, final ByteWriter theWriter) throws IOException {
        theWriter.writeByte(BNODE);
        theWriter.writeString(theNode.id());
    }

    /**
     * Write the Literal instance.
     *
     * @param theLiteral
     * @param theWriter
     * @throws IOException
     */
    protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
        // Uses the same branch order as sizeOf, so the predicted size and the bytes written agree.
        if (Literal.isLanguageLiteral(theLiteral)) {
            theWriter.writeByte(LANG_LITERAL);
            theWriter.writeString(theLiteral.label());
            theWriter.writeString(theLiteral.lang().get());
        }
        else if (theLiteral.datatype() != Datatype.STRING) {
            theWriter.writeByte(TYPED_LITERAL);
            theWriter.writeString(theLiteral.label());
            theWriter.writeString(theLiteral.datatypeIRI().toString());
        }
        else {
            theWriter.writeByte(LITERAL);
            theWriter.writeString(theLiteral.label());
        }
    }
    
    /**
     * Serialize statements (incl. quads).
     */
    protected final void writeStatement(final Statement theStmt, final ByteWriter theWriter) throws IOException {
        final boolean isDefaultGraph = Values.isDefaultGraph(theStmt.context());
        // The tag tells read whether to expect three or four nested values after it.
        theWriter.writeByte(isDefaultGraph ? TRIPLE : QUAD);
        write(theStmt.subject(), theWriter);
        // The predicate goes through writeURI directly; the bytes are identical to what write
        // would produce for an IRI.
        writeURI(theStmt.predicate(), theWriter);
        write(theStmt.object(), theWriter);
        if (!isDefaultGraph) {
            write(theStmt.context(), theWriter);
        }
    }
    
    /**
     * Lets a caller that has read a header byte tell whether nested values follow it.
     */
    public static boolean isStatementType(byte type) {
        return type == TRIPLE || type == QUAD;
    }
}
