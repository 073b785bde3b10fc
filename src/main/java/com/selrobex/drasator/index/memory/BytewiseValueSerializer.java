/*
 * Computes sizes for, and writes, RDF values in a byte layout where each value starts with a
 * one-byte header and strings carry a 4-byte length prefix. Typed numeric and boolean literals are
 * stored in binary after a 4-byte datatype id. sizeOf must predict exactly what writeLiteral and
 * serializeTypedLiteral emit, so they change together, and literalSize mirrors the switch in
 * serializeTypedLiteral case by case.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

/**
 * <p>
 * A value serializer which serializes RDF Values in a simple byte format.  The lengths of the strings are written
 * directly as integers, regardless of their length.
 * </p>
 * <p>
 * Typed literals of the numeric and boolean datatypes are written in their binary form rather than as their label.
 * </p>
 */
public final class BytewiseValueSerializer extends ValueSerializer {

    /**
     * Returns only the payload length that follows the header and datatype id; SHORT, BYTE and the
     * small unsigned types count 4 because they are widened to an int when written.
     */
    private int literalSize(final Literal theLiteral) {

        Datatype theDatatype = theLiteral.datatype();

        switch (theDatatype) {
            case BOOLEAN:
                return 1;
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                return 4;
            case LONG:
            case UNSIGNED_LONG:
                return 8;
            case FLOAT:
                return 4;
            case DOUBLE:
                return 8;
            // Datatypes with no binary form fall back to the label as a length-prefixed string.
            default:
                // TODO potential join opportunity
                return stringSize(theLiteral.label());
        }
    }

    /**
     * Layout is header 4, the datatype id as an int, then the value; for example an INT literal
     * takes 1 + 4 + 4 = 9 bytes and a BOOLEAN 1 + 4 + 1 = 6.
     */
    private void serializeTypedLiteral(final ByteWriter theWriter, final Literal theLiteral) throws IOException {

        Datatype theDatatype = theLiteral.datatype();

        // typed literal header
        theWriter.writeByte((byte) 4);
        theWriter.writeInt(theDatatype.getId());

        switch (theDatatype) {
            case BOOLEAN:
                theWriter.writeByte(Literal.booleanValue(theLiteral) ? (byte) 1 : (byte) 0);
                break;
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                theWriter.writeInt(Literal.intValue(theLiteral));
                break;
            case LONG:
            case UNSIGNED_LONG:
                theWriter.writeLong(Literal.longValue(theLiteral));
                break;
            case FLOAT:
                theWriter.writeFloat(Literal.floatValue(theLiteral));
                break;
            case DOUBLE:
                theWriter.writeDouble(Literal.doubleValue(theLiteral));
                break;
            default:
                theWriter.writeString(theLiteral.label());
                break;
        }
    }

    @Override
    public int sizeOf(final Value theValue) {
        if (theValue instanceof Statement) {
            final Statement stmt = ((Statement)theValue);

            // Statements in the default graph omit the context, so it is counted only for named
            // graphs.
            final boolean isDefaultGraph = Values.isDefaultGraph(stmt.context());
            int ret = 1 // header
                + sizeOf(stmt.subject())
                + sizeOf(stmt.predicate())
                + sizeOf(stmt.object());
            if (!isDefaultGraph) {
                ret += sizeOf(stmt.context());
            }
            return ret;
        }
        
        if (theValue instanceof IRI) {
            return 1 // header
                + stringSize(theValue.toString());
        }

        if (theValue instanceof BNode) {
            return 1 // header
                + stringSize(((BNode) theValue).id());
        }

        if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;

            // Tested before the datatype so a tagged literal is sized as header, label and tag;
            // lang().get() relies on the tag being present in this branch.
            if (Literal.isLanguageLiteral(aLiteral)) {
                return 1 // header
                    + stringSize(aLiteral.label()) // value
                    + stringSize(aLiteral.lang().get()); // lang
            }

            // The 5 matches the header byte plus the int datatype id that serializeTypedLiteral
            // writes.
            if (aLiteral.datatype() != Datatype.STRING) {
                return 5 // header + datatype
                    + literalSize(aLiteral);
            }

            return 1 // header
                + stringSize((aLiteral.label()));
        }

        return sizeOf((Statement)theValue);
    }

    @Override
    protected int stringSize(final String theString) {
        // A 4-byte length prefix plus the character count passed through the power-of-two multiply
        // helper with exponent 1.
        return 4 + Utilities.multiplyIntPowerOfTwoAsInt(theString.length(), 1);
    }

    @Override
    protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
        
        // Header 8 marks a language literal and 2 a plain string; every other datatype goes
        // through serializeTypedLiteral with header 4, matching the three literal branches of
        // sizeOf.
        if (Literal.isLanguageLiteral(theLiteral)) {
            // language literal header
            theWriter.writeByte((byte) 8);
            theWriter.writeString(theLiteral.label());
            theWriter.writeString((theLiteral.lang().get()));
        }
        else {
            if (theLiteral.datatype() != Datatype.STRING) {
                serializeTypedLiteral(theWriter, theLiteral);
            }
            else {
                // plain string literal header
                theWriter.writeByte((byte) 2);
                theWriter.writeString(theLiteral.label());
            }
        }
    }
}
