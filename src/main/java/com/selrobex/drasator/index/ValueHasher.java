package com.selrobex.drasator.index;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import net.openhft.hashing.LongHashFunction;

/**
 * Utility class for hashing values using a specified hash function.
 */
public class ValueHasher {

    private final LongHashFunction hashFunc;

    private long hash;

    public ValueHasher(final LongHashFunction f) {
        hashFunc = f;
        reset();
    }

    public void reset() {
        // The constructor and reset start from the same value, the hash of empty input.
        hash = hashFunc.hashVoid();
    }

    public long hash() {
        return hash;
    }

    public void hash(final Value value) {
        if (value instanceof IRI) {
            hashString(value.toString());
        }
        else if (value instanceof BNode) {
            hashString(value.toString());
        }
        else if (value instanceof Literal) {
            final Literal lit = (Literal) value;
            final Datatype dt = lit.datatype();

            hashString(lit.label());
            // The datatype name is mixed in after the label, and the language tag is added only
            // when present.
            hashString(dt.name());

            lit.lang().ifPresent(this::hashString);
        }
        else if (value instanceof Statement) {
            final Statement stmt = (Statement) value;
            hash(stmt.subject());
            hash(stmt.predicate());
            hash(stmt.object());
            hash(stmt.context());
        }
        else {
            // Only IRIs, blank nodes, literals and statements are accepted.
            throw new IllegalArgumentException("Unrecognized value type (" + value.getClass() + "): " + value);
        }
    }

    protected void hashString(final String theString) {
        // The running hash and the string's hash are hashed together, so the result depends on
        // the order strings are added in and a string added twice does not cancel out.
        hash = hashFunc.hashLongs(new long[] { hash, hashFunc.hashChars(theString) });
    }

}
