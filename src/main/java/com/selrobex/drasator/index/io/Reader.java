package com.selrobex.drasator.index.io;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;

import java.io.File;
import java.io.IOException;

/**
 * A reader is used to read a backup and return a new index with those contents.  The index is returned and is not
 * initialized (there is no need), so the caller is responsible closing the index after using it.
 */
public interface Reader {

    /**
     * Returns the version of the backup this reader is able to read
     */
    long version();

    /**
     * Returns {@code true} if this reader can read a backup with the given version
     */
    boolean canRead(long theVersion);

    /**
     * Reads the backup
     *
     * @param theLocation the location of the backup
     * @param theEncrypted {@code true} if the backup is encrypted
     * @param theCheck the cancellation
     * @return a new, uninitialized index containing the contents of the backup
     */
    Index read(File theLocation, boolean theEncrypted, CancelCheck theCheck) throws IOException, IndexException;
}
