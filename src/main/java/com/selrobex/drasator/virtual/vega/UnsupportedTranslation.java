/*
 * Unchecked exception that a translator throws for a query part it cannot express for the source.
 */
package com.selrobex.drasator.virtual.vega;

/**
 * A part of a query (an expression, an aggregate, a plan node) that cannot be translated for the
 * source. Translators catch it to leave that part to local evaluation.
 */
public class UnsupportedTranslation extends RuntimeException {

    public UnsupportedTranslation(final String theMessage) {
        super(theMessage);
    }
}
