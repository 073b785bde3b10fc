package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Owns a native SST writer handle and the file it writes. dispose releases the handle and deletes
 * the file.
 */
public abstract class BaseSstFileWriter implements Disposable {

    final long mStarrocksKernelAddress;
    final long mSstFileWriterHandle;

    private final String mFilePath;

    /**
     * Makes commit finish and ingest the file at most once per writer.
     */
    boolean isCommitted = false;

    BaseSstFileWriter(final String theFilePath,
                      final long cfHandle,
                      final byte theCompression,
                      final long theStarrocksKernelAddress) {
        mFilePath = theFilePath;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        mSstFileWriterHandle =
          createSstFileWriter(theFilePath,
                              cfHandle,
                              theCompression,
                              theStarrocksKernelAddress);
        // Registered with Disposables so that a matching dispose can be tracked.
        Disposables.markCreated(this);
    }

    /**
     * Subclasses push buffered entries into the native writer here. This runs before the file is
     * closed.
     */
    protected abstract void flush();

    /**
     * Close the SST file writer to create the SST file
     */
    public void finish() {
        // Buffered data must reach the native writer before finish0 closes the file, or it would
        // be absent from the SST.
        flush();
        finish0(mSstFileWriterHandle);
    }

    /**
     * Ingest the given SST to starrocks
     */
    public void commit(final NativeKVStore theStore) {
        // A second commit does nothing. If importFiles throws, the flag stays unset, so a later
        // commit repeats finish and import.
        if (!this.isCommitted) {
            finish();
            try {
                theStore.importFiles(mFilePath);
            } catch (IOException theE) {
                // The checked IOException is passed to Utilities.rethrow and thrown from here.
                throw Utilities.rethrow(theE);
            }
            this.isCommitted = true;
        }
    }

    private native void finish0(final long theSstFileWriterHandle);

    /**
     * @param theFilePath       The path to place the SST file at.
     * @param cfHandle          The address of the column family handle to place the file to.
     * @param theCompression    Type of compression to use during writing SST file
     * @param theStarrocksKernelAddress the address of starrocks kernel
     * @return returns the address of new SSTFileWriter
     */
    private native long createSstFileWriter(final String theFilePath,
                                            final long cfHandle,
                                            final byte theCompression,
                                            final long theStarrocksKernelAddress);

    private native void disposeSstFileWriterHandle(final long theSstFileWriterHandle);

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        // The file is deleted whether or not it was committed. An absent file is not an error.
        disposeSstFileWriterHandle(mSstFileWriterHandle);
        try {
            Files.deleteIfExists(Paths.get(mFilePath));
        } catch (IOException theE) {
            throw new UncheckedIOException(theE);
        }
    }
}
