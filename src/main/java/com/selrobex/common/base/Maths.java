/*
 * Integer rounding up: roundUp(10, 4) computes (10 + 3) / 4 = 3, times 4, giving 12, while 12
 * stays 12; the granularity must not be zero.
 */
package com.selrobex.common.base;

/**
 * Arithmetic helpers.
 */
public final class Maths {

    private Maths() {
        throw new AssertionError();
    }

    /**
     * Rounds the value up to a multiple of the granularity.
     */
    public static int roundUp(final int theValue, final int theGranularity) {
        return ((theValue + theGranularity - 1) / theGranularity) * theGranularity;
    }
}
