/*
 * Checked exception for external compute failures; the constructors take a message, a cause, or
 * both, so wrapped failures keep their original stack trace.
 */
package com.selrobex.drasator.externalcompute;

public class ExternalComputeException extends Exception {

    public ExternalComputeException(String message) {
        super(message);
    }

    public ExternalComputeException(Exception e) {
        super(e);
    }

    public ExternalComputeException(Throwable e) {
        super(e);
    }

    public ExternalComputeException(String message, Throwable e) {
        super(message, e);
    }
}
