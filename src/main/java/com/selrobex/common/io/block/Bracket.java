/*
 * Pairs each bracket kind with its opening and closing strings; BlockSpec.marker uses them to set
 * a block's markers.
 */
package com.selrobex.common.io.block;

/**
 * The brackets that can mark the beginning and the end of a block.
 */
public enum Bracket {
    CURLY("{", "}"),
    SQUARE("[", "]"),
    ROUND("(", ")"),
    ANGLE("<", ">");

    private final String mOpen;

    private final String mClose;

    Bracket(final String theOpen, final String theClose) {
        mOpen = theOpen;
        mClose = theClose;
    }

    public String open() {
        return mOpen;
    }

    public String close() {
        return mClose;
    }
}
