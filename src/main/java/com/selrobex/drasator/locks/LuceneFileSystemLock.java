/*
 * Guards a directory with a named lock file through Lucene's native file-system lock factory.
 * tryLock obtains the Lucene Lock and keeps it in mSystemLock, which is the only mutable state.
 * unlock closes that lock; if closing fails, it tries to delete the file directly and logs a
 * warning when that fails too. A second tryLock on the same instance is refused while mSystemLock
 * is non-null.
 */
package com.selrobex.drasator.locks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * File system lock implementation using a Lucene lock.
 */
final class LuceneFileSystemLock implements FileSystemLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneFileSystemLock.class);

    /**
     * Null until tryLock succeeds; unlock reads it to decide whether there is anything to close.
     */
    private Lock mSystemLock;

    private final Path mPath;

    private final File mLockFile;

    private final String mLockName;

    LuceneFileSystemLock(final Path theLockDirPath, final String theLockName) {
        mPath = theLockDirPath;
        // The lock file lives directly inside the directory under the lock name. lockPath reports
        // this path, and unlock's fallback deletion resolves the same name.
        mLockFile = new File(theLockDirPath.toFile(), theLockName);
        mLockName = theLockName;
    }

    @Override
    public String lockName() {
        return mLockName;
    }

    @Override
    public Path lockPath() {
        return mLockFile.toPath();
    }

    @Override
    public void tryLock() throws DrasatorLockObtainException {
        try {

            // A repeated call fails here. The IllegalStateException is caught below and reported
            // as DrasatorLockObtainException, just like a lock already held elsewhere.
            Preconditions.checkState(mSystemLock == null, "Lock has already been acquired");
            // LockObtainFailedException from this call means the named lock could not be taken in
            // that directory.
            mSystemLock = NativeFSLockFactory.INSTANCE.obtainLock(new NIOFSDirectory(mPath), mLockName);
        }
        catch (LockObtainFailedException | IllegalStateException e) {
            throw new DrasatorLockObtainException(e.getMessage(), e);
        }
        catch (IOException e) {
            // Other I/O failures leave this method as unchecked exceptions rather than as
            // DrasatorLockObtainException.
            Throwables.propagate(e);
        }
    }

    @Override
    public void unlock() {
        try {
            // Does nothing when tryLock never succeeded.
            if (mSystemLock != null) {
                mSystemLock.close();
            }
        }
        catch (IOException e) {
            // Reached only when closing the Lucene lock threw.
            try {
                // Try to delete the lock if possible. Might not work.
                Files.deleteIfExists(mPath.resolve(mLockName));
            }
            catch (IOException e1) {
                // Deletion failure is only logged, so unlock never throws an IOException to its
                // caller.
                LOGGER.warn(String.format("Unable to remove lock '%s' for the directory " + mPath.toString() + " during shutdown. You may delete this file by hand to unlock your home directory.", mLockName));
            }
        }
    }

}
