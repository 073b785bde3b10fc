/*
 * Hands out byte sinks that upload each key as a blob under a path prefix in the info's container.
 * createBackup only returns a reader over the same info, so reads find the written keys only when
 * thePath matches the info's path.
 */
package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.selrobex.drasator.util.backup.Backup;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * <p>A BackupSink that writes objects to an Azure Storage Blob container.</p>
 */
public class AzureStorageBackupSink implements Backup.BackupSink {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackupSink.class);
    private final BlobServiceClient mBlobServiceClient;
    private final String mContainerName;
    private final String mPath;
    private final AzureStorageBackupInfo mBackupInfo;

    /**
     * thePath is kept apart from the info's own path, and only thePath is used for writing.
     */
    public AzureStorageBackupSink(final AzureStorageBackupInfo theInfo, final String thePath) {
        mBlobServiceClient = theInfo.getClient();
        mBackupInfo = theInfo;
        mContainerName = theInfo.getContainer();
        mPath = thePath;
    }

    @Override
    public ByteSink get(final String theKey) throws IOException {
        String aKey = theKey;
        // With "db1" or "db1/" and key "data", the blob is "db1/data"; a null or empty path gives
        // just "data".
        if (mPath != null && !mPath.equals("")) {
            aKey = mPath + (mPath.endsWith("/") ? "" : "/") + theKey;
        }
        LOGGER.debug("Created a byte sink for Azure container {} with key {}", mContainerName, aKey);
        return new AzureStorageByteSink(mBlobServiceClient, mContainerName, aKey);
    }

    @Override
    public Backup createBackup() throws IOException {
        // Nothing is committed here, because each blob is complete once its stream closes.
        return new AzureStorageBackup(mBackupInfo);
    }

    @Override
    public File getTarget() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTargetLocation() {
        return mBackupInfo.getURI();
    }
}
