/*
 * Unchecked, so it passes through write paths without being declared; its message is its only
 * payload.
 */
package com.selrobex.memory.structure.impl.tape;

/**
 * No memory block could be had: the pool or the tracker's budget is exhausted.
 */
public class OutOfMemoryException extends RuntimeException {

    public OutOfMemoryException(String theMessage) {
        super(theMessage);
    }
}
