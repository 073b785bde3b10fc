/*
 * A Guava ByteSink for one named blob. Each openStream looks up the container and blob clients
 * again and returns a block blob output stream, so nothing is held open between writes.
 */
package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * <p>A Guava ByteSink that writes objects to an Azure Storage Blob container.</p>
 *
 */
public class AzureStorageByteSink extends ByteSink {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageByteSink.class);
    private final BlobServiceClient mClient;
    private final String mContainerName;
    private final String mBlobName;

    AzureStorageByteSink(BlobServiceClient theBlobServiceClient, String theContainerName, String theBlobName) {
        mClient = theBlobServiceClient;
        mContainerName = theContainerName;
        mBlobName = theBlobName;
    }

    /**
     * Guava's write helpers close the stream they open, and closing the blob output stream is what
     * completes the upload. Callers of openStream must therefore close it themselves.
     */
    @Override
    public OutputStream openStream() throws IOException {
        BlobContainerClient aBlobContainerClient = mClient.getBlobContainerClient(mContainerName);
        BlobClient aBlobClient = aBlobContainerClient.getBlobClient(mBlobName);
        LOGGER.debug("Opening an output stream for blob: {}", aBlobClient.getBlobUrl());
        return aBlobClient.getBlockBlobClient().getBlobOutputStream();
    }


}
