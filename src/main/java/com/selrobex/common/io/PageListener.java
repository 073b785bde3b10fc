package com.selrobex.common.io;

/**
 * Told about each page a {@link PageObjectWriter} fills.
 */
public interface PageListener<T> {

    /**
     * A page was written.
     *
     * @param thePageID      the id of the page
     * @param theFirst       the first object in the page
     * @param theLast        the last object in the page
     * @param theObjectCount the number of objects in the page
     * @param theByteCount   the number of bytes written in the page
     */
    void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount, int theByteCount);
}
