package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.rdf.model.TransientValue;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A path literal.
 */
public class PathLiteral implements Literal, TransientValue {
    /**
     * The UDF IRI..meaningless but needs to be something
     */
    private static final IRI DATATYPE_IRI = Values.iri("tag:drasator:api:type:path");

    /**
     * The cached hash code, -1 until computed
     */
    private int mHashCode = -1;

    /**
     * The actual value of the literal...an array of edges
     */
    private final Solution[] mEdges;

    /**
     * Not final because reverse swaps start and end.
     */
    private int mStartVar;

    private int mEndVar;

    private final int mSerializationContextKey;

    /**
     * Creates a new path literal.
     *
     * @param theValues the edges of the path
     */
    public PathLiteral(final Solution[] theValues, int theStart, int theEnd, int theSerializationContextKey) {
        // An empty edge array is rejected only when assertions are enabled.
        assert theValues.length > 0;
        mEdges = theValues;

        mStartVar = theStart;
        mEndVar = theEnd;

        mSerializationContextKey = theSerializationContextKey;
    }

    /**
     * Reverses the shared array in place, so anyone holding getEdges sees the new order. Start and
     * end swap to match the new direction.
     */
    public void reverse() {
        ArrayUtils.reverse(mEdges);
        // the edge order changed, so the cached hash code is stale
        mHashCode = -1;
        int start = mStartVar;
        mStartVar = mEndVar;
        mEndVar = start;
    }

    public int getSerializationContextKey() {
        return mSerializationContextKey;
    }

    /**
     * Returns the live array, not a copy; changing it leaves the cached hash stale.
     */
    public Solution[] getEdges() {
        return mEdges;
    }

    public int getStart() {
        return mStartVar;
    }

    public int getEnd() {
        return mEndVar;
    }

    public int length() {
        return mEdges.length;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.UDF;
    }

    @Nonnull
    @Override
    public IRI datatypeIRI() {
        return DATATYPE_IRI;
    }

    /**
     * Returns the actual label as a simple string.
     *
     * @return the actual label as a simple string
     */
    @Nonnull
    @Override
    public String label() {
        // just delegate to the actual value
        return Arrays.toString(mEdges);
    }

    @Override
    public int hashCode() {

        // -1 marks "not computed". A path whose real hash is -1 is rehashed on every call.
        if (mHashCode == -1) {
            mHashCode = Arrays.hashCode(mEdges);
        }

        return mHashCode;
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) {
            return true;
        }

        if (atheO == null || getClass() != atheO.getClass()) {
            return false;
        }

        PathLiteral athat = (PathLiteral) atheO;

        // Equality and hash use only the edges. Start, end and serialization key are ignored.
        return Arrays.equals(mEdges, athat.mEdges);
    }

    @Override
    public String toString() {
        return Arrays.toString(mEdges);
    }
}
