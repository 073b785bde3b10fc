/*
 * Holds exactly three shared instances because the constructor is private, so every test compares
 * by identity.
 */
package com.selrobex.common.base;

/**
 * A three-valued boolean: true, false or unknown.
 */
public final class Bool {

    public static final Bool TRUE = new Bool("TRUE");

    public static final Bool FALSE = new Bool("FALSE");

    public static final Bool UNKNOWN = new Bool("UNKNOWN");

    private final String mName;

    private Bool(final String theName) {
        mName = theName;
    }

    public static Bool valueOf(final boolean theValue) {
        return theValue ? TRUE : FALSE;
    }

    /**
     * UNKNOWN is neither true nor false, so isTrue and isFalse both return false for it.
     */
    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    /**
     * Returns the three-valued conjunction: false if either is false, else unknown if either is unknown, else true.
     */
    public Bool and(final Bool theOther) {
        // FALSE dominates: UNKNOWN and FALSE give FALSE, while UNKNOWN and TRUE give UNKNOWN.
        if (this == FALSE || theOther == FALSE) {
            return FALSE;
        }
        return this == UNKNOWN || theOther == UNKNOWN ? UNKNOWN : TRUE;
    }

    @Override
    public String toString() {
        return mName;
    }
}
