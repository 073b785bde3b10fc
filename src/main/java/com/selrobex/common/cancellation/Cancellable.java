package com.selrobex.common.cancellation;

/**
 * Something that can be cancelled, giving the cause.
 */
public interface Cancellable {

    /**
     * Cancels this, with the given cause.
     */
    void cancel(String theCause);
}
