/*
 * Unchecked and carries only its message, so callers need not declare it.
 */
package com.selrobex.memory.structure.impl.tape;

/**
 * A collection had to spill to disk, but spilling is not allowed for it.
 */
public class SpillingDisabledException extends RuntimeException {

    public SpillingDisabledException(String theMessage) {
        super(theMessage);
    }
}
