/*
 * Combines fields into a hash by multiply-and-add: each call multiplies the running hash by an odd
 * prime and adds the field's hash, so field order matters and int overflow simply wraps.
 */
package com.selrobex.common.hash;

import java.util.Objects;

/**
 * Builds hash codes field by field: {@code hash = HashCodeUtil.hash(hash, field)} for each field.
 */
public final class HashCodeUtil {

    /** a start value for the hash */
    public static final int SEED = 23;

    private static final int ODD_PRIME = 37;

    private HashCodeUtil() {
        throw new AssertionError();
    }

    /**
     * For example, hash(SEED, true) is 37 * 23 + 1 = 852.
     */
    public static int hash(final int theSeed, final boolean theValue) {
        return ODD_PRIME * theSeed + (theValue ? 1 : 0);
    }

    public static int hash(final int theSeed, final int theValue) {
        return ODD_PRIME * theSeed + theValue;
    }

    public static int hash(final int theSeed, final long theValue) {
        return ODD_PRIME * theSeed + Long.hashCode(theValue);
    }

    public static int hash(final int theSeed, final Object theValue) {
        return ODD_PRIME * theSeed + Objects.hashCode(theValue);
    }
}
