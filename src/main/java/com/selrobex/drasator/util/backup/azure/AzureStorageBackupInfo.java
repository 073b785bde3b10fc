package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.BlobUrlParts;

import java.net.MalformedURLException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * <p>A representation of an Azure Storage backup.</p>
 */

public class AzureStorageBackupInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageBackupInfo.class);

    private final URI mURI;
    private String mContainer;
    private String mPath;


    /**
     * A copy, so a later setPath on it leaves the source unchanged.
     */
    public AzureStorageBackupInfo(AzureStorageBackupInfo aSrc) {
        mURI = aSrc.mURI;
        mContainer = aSrc.mContainer;
        mPath = aSrc.mPath;
    }

    public AzureStorageBackupInfo(final URI theURI) {
        mURI = theURI;
        String aPath = theURI.getPath();

        // The URI needs a non-empty path, because charAt(0) throws on an empty one.
        if (aPath.charAt(0) == '/') {
            aPath = aPath.substring(1);
        }

        // A URL by address and port (the storage emulator's) names the account first in its path, as the client
        // builder reads it: the container follows the account.
        final String aAccount = accountOf(theURI);
        if (aAccount != null && aPath.startsWith(aAccount + "/") && !theURI.getHost().startsWith(aAccount + ".")) {
            aPath = aPath.substring(aAccount.length() + 1);
        }

        final int aSlashNdx = aPath.indexOf('/');

        // A path with no slash, such as "backups", is a container with an empty path.
        if (aSlashNdx == -1) {
            mContainer = aPath;
            mPath = "";
        }
        else {
            mContainer = aPath.substring(0, aSlashNdx);
            mPath = aPath.substring(aSlashNdx + 1);
        }

        LOGGER.debug("Created Azure backup object for Azure container {} and path {}", mContainer, mPath);
    }

    private static String accountOf(final URI theURI) {
        try {
            return BlobUrlParts.parse(theURI.toURL()).getAccountName();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            // Null means no account stripping is done.
            return null;
        }
    }

    public BlobServiceClient getClient() {
        // Each call builds a new client from the full URI.
        return new BlobServiceClientBuilder().endpoint(mURI.toString()).buildClient();
    }

    public String getContainer() {
        return mContainer;
    }

    public String getPath() {
        return mPath;
    }

    @VisibleForTesting
    public void setPath(String thePath) {
        mPath = thePath;
    }

    public String getURI() {
        return mURI.toString();
    }
}
