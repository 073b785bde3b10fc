/*
 * Adds page-level controls to an object writer. It takes a byte limit, can cancel the current
 * page, and tells a listener about each page it fills. Counters report the objects and bytes in
 * the page now being written.
 */
package com.selrobex.common.io;

/**
 * Writes objects into pages of a {@link PageManager}, starting a new page when an object does not fit in the current
 * one.
 */
public interface PageObjectWriter<T> extends ObjectWriter<T> {

    /**
     * Limits the number of bytes used in the current and next page.
     */
    void limit(int thePageLimit);

    /**
     * Gives up the current page, freeing it.
     */
    void cancel();

    void listener(PageListener<T> theListener);

    /**
     * Returns the number of objects in the current page.
     */
    int objectsWritten();

    /**
     * Returns the number of bytes written in the current page.
     */
    int bytesWritten();
}
