/*
 * Adds to AbstractFile the Path of a file on disk. It also adds a Factory through which a
 * DiskDirectory opens its files without knowing how they are read and written; ChannelFile is one
 * implementation.
 */
package com.selrobex.common.io.disk;

import java.io.IOException;
import java.nio.file.Path;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractFile;

/**
 * A file on disk.
 */
public abstract class DiskFile extends AbstractFile {

    protected final Path mPath;

    protected DiskFile(final Path thePath, final IOFile.Mode theMode, final DiskDirectory theDirectory) {
        super(thePath.getFileName().toString(), theMode, theDirectory);
        mPath = thePath;
    }

    public Path getPath() {
        return mPath;
    }

    /**
     * Opens the files of a {@link DiskDirectory}.
     */
    public interface Factory {
        DiskFile create(Path thePath, IOFile.Mode theMode, DiskDirectory theDirectory) throws IOException;
    }
}
