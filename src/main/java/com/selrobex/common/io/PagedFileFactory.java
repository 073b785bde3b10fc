package com.selrobex.common.io;

import java.io.IOException;

import com.selrobex.common.io.disk.DiskFile;

/**
 * Creates the {@link PagedFile paged files} of a {@link PageManager}.
 */
@FunctionalInterface
public interface PagedFileFactory {

    /**
     * @param theFile      the file
     * @param theManager   the page manager the file belongs to
     * @param theFactory   the factory of the pages
     * @param theFileIndex the index of the file among the manager's files
     */
    PagedFile create(DiskFile theFile, PageManager theManager, Page.Factory theFactory, int theFileIndex) throws IOException;
}
