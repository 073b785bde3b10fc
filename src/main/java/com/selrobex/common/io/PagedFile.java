/*
 * Represents one file of a page manager, holding equal-size pages indexed from 0 within the file.
 * newPage grows the file by one page and returns null once the file is full. flush records the
 * page count and forces the file to disk. repair resets that count from a known highest index, and
 * clear empties the file.
 */
package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A file divided into pages of the same size, part of a {@link PageManager}.
 */
public interface PagedFile extends Closeable {

    IOFile getFile();

    PageManager getPageManager();

    int getPageSize();

    int getNumberOfPages();

    /**
     * Returns the page of the given index in this file.
     *
     * @throws IOException if there is no such page
     */
    Page getPage(int theFilePageID) throws IOException;

    /**
     * Adds a page at the end of the file.
     *
     * @return the page, or {@code null} if the file is full
     */
    Page newPage() throws IOException;

    /**
     * Writes the metadata of the file (its number of pages) and forces the file to disk.
     */
    void flush() throws IOException;

    /**
     * Removes all the pages.
     */
    void clear() throws IOException;

    /**
     * Makes the file hold the pages up to the given index (e.g. after a crash lost the metadata).
     *
     * @return whether the metadata had to be changed
     */
    boolean repair(int theMaxFilePage) throws IOException;
}
