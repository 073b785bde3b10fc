package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobItem;
import com.selrobex.common.base.Option;
import com.selrobex.drasator.util.backup.Backup;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSource;

/**
 * <p>A backup based on objects kept in an Azure Storage Blob container.</p>
 */

public class AzureStorageBackup implements Backup {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackup.class);
    /**
     * Defaults for the scheme and host used with isSupportedScheme.
     */
    public static final Option<String> AZURE_STORAGE_BACKUP_SCHEME = Option.create("backup.azure.scheme", "https");
    public static final Option<String> AZURE_STORAGE_BACKUP_HOST = Option.create("backup.azure.host", "blob.core.windows.net");
    private final BlobServiceClient mClient;
    private final AzureStorageBackupInfo mInfo;
    private final String mContainer;

    public AzureStorageBackup(AzureStorageBackupInfo aInfo) {
        mInfo = aInfo;
        mClient = aInfo.getClient();
        mContainer = aInfo.getContainer();
    }

    @Override
    public String toString() {
        return String.format("Backup(%s/%s)", mInfo.getContainer(), mInfo.getPath());
    }

    @Override
    public ByteSource get(String theKey) {
        LOGGER.debug("Getting an Azure ByteSource with key {}", theKey);
        // Blob names are the backup path, a slash and the key, e.g. path "db1" and key "data" give
        // "db1/data"; an empty path gives the key alone.
        return new AzureStorageByteSource(mClient, mInfo.getContainer(), keyPrefix() + theKey);
    }

    private String keyPrefix() {
        final String aPath = mInfo.getPath();
        return aPath.isEmpty() ? "" : aPath + "/";
    }

    @Override
    public List<String> keys() {
        final List<String> aKeyList = new ArrayList<String>();
        // Every blob in the container is listed; only names under this backup's path are kept,
        // with the leading path + "/" removed.
        final String aPrefix = keyPrefix();
        for (BlobItem aBlobItem : mInfo.getClient().getBlobContainerClient(mInfo.getContainer()).listBlobs()) {
            String aKey = aBlobItem.getName();
            // Trim the backup path out.
            if (aKey.startsWith(aPrefix)) {
                aKeyList.add(aKey.substring(aPrefix.length()));
            }
        }

        return aKeyList;
    }

    public String getContainer() {
        return mContainer;
    }

    @Override
    public void dispose() throws IOException {
        // unneeded
    }

    /**
     * True when the scheme matches ignoring case and the host contains the base host, e.g.
     * "acct.blob.core.windows.net" contains "blob.core.windows.net".
     */
    public static boolean isSupportedScheme(final URI theURI,
                                            final String theScheme,
                                            final String theBaseHost) {
        final String scheme = theURI.getScheme();
        final String host = theURI.getHost();
        return theScheme.equalsIgnoreCase(scheme) && host.contains(theBaseHost);
    }
}
