package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.DrasatorException;

/**
 * Signals a rule that cannot be used. It adds only constructors to DrasatorException.
 */
public class InvalidRule extends DrasatorException {
    public InvalidRule(final String theMessage) {
        super(theMessage);
    }

    public InvalidRule(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    public InvalidRule(final Throwable theCause) {
        super(theCause);
    }
}
