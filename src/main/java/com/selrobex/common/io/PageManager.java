/*
 * Manages pages of one size spread across several files and addressed by a single long id. Callers
 * fetch a page by id, optionally creating the missing pages up to that id. They take pages with
 * newPage, which reuses freed ids first, and give them back with freePage. flush writes out
 * pending state. repair restores the bookkeeping up to a known highest page, and clear drops every
 * page.
 */
package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pages of the same size kept in a series of files, identified by numbers from 0; freed pages are given out again
 * by {@link #newPage()}.
 */
public interface PageManager extends Closeable {

    int getID();

    int getPageSize();

    int getMaxNumberPagesPerFile();

    int getFreePageCount();

    /**
     * Returns the number of pages.
     */
    long size();

    /**
     * @throws com.selrobex.common.io.impl.PageNotFoundException if there is no such page
     */
    Page getPage(long theID) throws IOException;

    /**
     * Returns the page, creating it (and the pages before it) if asked and needed.
     */
    Page getPage(long theID, boolean theCreate) throws IOException;

    /**
     * Returns a free page, or a new one.
     */
    Page newPage() throws IOException;

    /**
     * Makes the page free for {@link #newPage()}.
     */
    void freePage(long theID);

    void flush() throws IOException;

    /**
     * Removes all the pages.
     */
    void clear() throws IOException;

    /**
     * Makes the manager hold the pages up to the given id.
     *
     * @return whether something had to be changed
     */
    boolean repair(long theMaxPage) throws IOException;

    /**
     * Creates a manager like this one over new files in a temporary directory.
     */
    PageManager createTempManager() throws IOException;
}
