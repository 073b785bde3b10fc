/*
 * Gives a cache a weight for each entry so it can bound its size in estimated bytes. weigh adds
 * the key size fixed at construction to what size() works out from the kind of value. size()
 * recurses into the four parts of a statement and counts each string as a fixed header plus two
 * bytes a character. The sum is a long capped at Integer.MAX_VALUE, so a huge value saturates
 * instead of wrapping negative.
 */
package com.drasator.stark.util;

import com.drasator.stark.BNode;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import javax.annotation.Nonnull;

import com.github.benmanes.caffeine.cache.Weigher;

/**
 * Weighs the entries of a cache of values by an estimate of their size on the heap in bytes: a fixed
 * size for the key, and for the value the size of its strings (two bytes a character) and objects.
 *
 * @param <K> the type of the keys
 */
public final class ValueWeigher<K> implements Weigher<K, Value> {

    /**
     * The size of an object with a few fields.
     */
    private static final int OBJECT_SIZE = 16;

    /**
     * The size of a string without its characters.
     */
    private static final int STRING_SIZE = 40;

    private final int mKeySize;

    /**
     * @param theKeySize the size of a key in bytes
     */
    public ValueWeigher(final int theKeySize) {
        mKeySize = theKeySize;
    }

    @Override
    public int weigh(@Nonnull final K theKey, @Nonnull final Value theValue) {
        final long aWeight = mKeySize + size(theValue);
        // Caps the long sum: a key size near Integer.MAX_VALUE plus a 100-byte value still gives
        // Integer.MAX_VALUE, never a negative int.
        return (int) Math.min(Integer.MAX_VALUE, aWeight);
    }

    private static long size(final Value theValue) {
        if (theValue instanceof Statement) {
            final Statement aStatement = (Statement) theValue;
            return OBJECT_SIZE + size(aStatement.subject()) + size(aStatement.predicate()) + size(aStatement.object()) + size(aStatement.context());
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            return OBJECT_SIZE + string(aLiteral.label()) + aLiteral.lang().map(ValueWeigher::string).orElse(0L);
        }
        else if (theValue instanceof BNode) {
            // A blank node with id "b1" weighs 16 + 40 + 2 * 2 = 60 bytes, or 68 with a key size
            // of 8.
            return OBJECT_SIZE + string(((BNode) theValue).id());
        }
        else {
            return OBJECT_SIZE + string(theValue.toString());
        }
    }

    private static long string(final String theString) {
        return STRING_SIZE + 2L * theString.length();
    }
}
