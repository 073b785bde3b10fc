/*
 * Sizes, writes and reads RDF values in a compact layout where every literal keeps its label as a
 * string, preceded by a one-byte header and, for typed literals, followed by a 4-byte datatype id
 * or a datatype IRI. read decodes the headers writeLiteral emits plus the statement headers,
 * recursing for each statement part. The header bytes and field order in writeLiteral, sizeOf and
 * read must stay in step.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

public class CompactValueSerializer extends ValueSerializer {

    /**
     * Header for literals whose datatype is given as a full IRI string rather than a numeric id.
     */
    private static final byte UDT_LITERAL = 10;

    @Override
    public int sizeOf(final Value theValue) {

        if (theValue instanceof IRI) {
            return 1 // header
                    + stringSize(((theValue).toString()));
        }

        if (theValue instanceof BNode) {
            return 1 // header
                    + stringSize(((BNode) theValue).id());
        }

        if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;

            Datatype aDt = aLiteral.datatype();
            switch (aDt) {
                case STRING:
                    return 1 + stringSize(aLiteral.label());
                case LANG_STRING:
                    // A missing tag is sized as an empty string, matching what writeLiteral writes
                    // for it.
                    return 1 + stringSize(aLiteral.label()) // value
                            + stringSize((aLiteral.lang().orElse(""))); // lang
                case UDF:
                    return 1 + stringSize(aLiteral.label()) // value
                            + stringSize(aLiteral.datatypeIRI().toString());
                default:
                    // Known datatypes store the label plus a 4-byte id in place of the IRI, so
                    // such a literal costs the string size plus 5.
                    return 1 + stringSize(aLiteral.label()) // header + value
                            + 4; // datatype
            }
        }

        return sizeOf((Statement) theValue);
    }

    @Override
    public Value read(final ByteReader theReader) throws IOException {
        byte aHeader = theReader.readByte();
        // An unknown header throws IllegalArgumentException rather than guessing a layout.
        switch (aHeader) {
            case 0: // IRI
                return Values.iri((theReader.readString()));
            case 1: // bnode
                return Values.bnode((theReader.readString()));
            case 2: // plain string literal
                return Values.literal((theReader.readString()));
            case 4: // typed literal
                // Java evaluates arguments left to right, so the label is read before the int id,
                // the same order writeLiteral uses.
                return Values.literal(theReader.readString(), Datatype.of(theReader.readInt()));
            case 8: // language literal
                return Values.literal(theReader.readString(), theReader.readString());
            case UDT_LITERAL:
                return Values.literal(theReader.readString(), Values.iri(theReader.readString()));
            // Parts are read as subject, predicate, object; the context is read only under header
            // 32, and a nested value of the wrong kind fails its cast with ClassCastException.
            case 16: // statement in the default graph
            case 32: // statement with a context
                final Resource s = (Resource) read(theReader);
                final IRI p = (IRI) read(theReader);
                final Value o = read(theReader);
                final Resource g = aHeader == 16 ? Values.DEFAULT_GRAPH : (Resource) read(theReader);

                return (Values.statement(s, p, o, g));
            default:
                throw new IllegalArgumentException("Invalid header: " + aHeader);
        }
    }

    @Override
    protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
        final Datatype aDt = theLiteral.datatype();
        // Only LANG_STRING literals may carry a tag; this is checked only when assertions are
        // enabled.
        assert aDt == Datatype.LANG_STRING || !theLiteral.lang().isPresent();
        switch (aDt) {
            case STRING:
                theWriter.writeByte((byte) 2);
                theWriter.writeString(theLiteral.label());
                break;
            case LANG_STRING:
                theWriter.writeByte((byte) 8);
                theWriter.writeString(theLiteral.label());
                theWriter.writeString((theLiteral.lang().orElse("")));
                break;
            case UDF:
                theWriter.writeByte(UDT_LITERAL);
                theWriter.writeString(theLiteral.label());
                theWriter.writeString(theLiteral.datatypeIRI().toString());
                break;
            default:
                theWriter.writeByte((byte) 4);
                theWriter.writeString(theLiteral.label());
                theWriter.writeInt(theLiteral.datatype().getId());
                break;
        }
    }
}
