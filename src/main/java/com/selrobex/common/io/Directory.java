/*
 * Declares a store of named files. Files are opened by name and mode as IOFile, and they can be
 * listed, copied, deleted and moved with a forced move. A temporary subdirectory and unique name
 * parts support scratch files that go away when the directory is closed.
 */
package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * A directory of {@link IOFile files}.
 */
public interface Directory extends Closeable {

    IOFile getFile(String theName, IOFile.Mode theMode) throws IOException;

    boolean fileExists(String theName);

    void deleteFile(String theName) throws IOException;

    List<String> getFileNames() throws IOException;

    /**
     * Moves a file, replacing the destination, and forces the move to disk.
     */
    void moveFilePersistently(String theOrigin, String theDestination) throws IOException;

    void copyFile(String theOrigin, String theDestination) throws IOException;

    /**
     * Returns a directory for temporary files, removed when this directory is closed.
     */
    Directory getTemporary() throws IOException;

    /**
     * Deletes all the files of the directory.
     */
    void clearFiles() throws IOException;

    /**
     * Returns a part of a file name that no other call gives, for temporary files.
     */
    String getTempFilenamePart();
}
