/*
 * Describes one page of a paged file. A page has an id and a byte capacity, a reader over its
 * current content, and two writers: one that replaces the content and one that appends to it, each
 * taking effect when flushed. The nested Factory builds a page for a file at a given file
 * position, and reports how many bytes of every physical page are taken by the page header.
 */
package com.selrobex.common.io;

import java.io.IOException;

/**
 * A fixed place in a {@link PagedFile} holding some bytes.
 */
public interface Page {

    long getID();

    /**
     * Returns the number of bytes the page can hold.
     */
    int getMaxSize();

    /**
     * Returns a reader of the content of the page.
     */
    ByteReader read() throws IOException;

    /**
     * Returns a writer replacing the content of the page when flushed.
     */
    PageByteWriter write() throws IOException;

    /**
     * Returns a writer adding to the content of the page when flushed.
     */
    PageByteWriter append() throws IOException;

    /**
     * Creates the pages of a paged file.
     */
    interface Factory {

        Page create(PagedFile theFile, long theFilePosition, long theID);

        /**
         * Returns the bytes of each physical page used by the page's own header.
         */
        int getReservedPageSize();
    }
}
