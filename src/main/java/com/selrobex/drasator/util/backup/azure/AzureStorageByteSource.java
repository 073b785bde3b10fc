/*
 * A Guava ByteSource for one named blob, with client lookups done again on every call. Each open
 * first sets the blob's content type, then opens a read stream; sizeIfKnown asks the service for
 * the blob's properties.
 */
package com.selrobex.drasator.util.backup.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobHttpHeaders;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Optional;
import shadow.com.google.common.google.common.io.ByteSource;

/**
 * <p>An implementation of a Guava ByteSource that is backed by an Azure Storage Blob.</p>
 *
 */

public class AzureStorageByteSource extends ByteSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageByteSource.class);
    private final BlobServiceClient mClient;
    private final String mContainerName;
    private final String mBlobName;

    AzureStorageByteSource(BlobServiceClient theBlobServiceClient, String theContainerName, String theBlobName) {
        mClient = theBlobServiceClient;
        mContainerName = theContainerName;
        mBlobName = theBlobName;
    }

    @Override
    public InputStream openStream() throws IOException {
        BlobContainerClient aBlobContainerClient = mClient.getBlobContainerClient(mContainerName);
        BlobClient aBlobClient = aBlobContainerClient.getBlobClient(mBlobName);
        // Setting headers is a write request to the service, made before every read, so it fails
        // if the blob doesn't exist yet.
        aBlobClient.setHttpHeaders(new BlobHttpHeaders().setContentType("application/octet-stream"));
        LOGGER.debug("Opening input stream for blob: {}", aBlobClient.getBlobUrl());
        return aBlobClient.openInputStream();
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        // Never absent: each call makes a properties request and returns the blob's current size,
        // so it fails rather than returning absent when the blob can't be read.
        return Optional.of(mClient.getBlobContainerClient(mContainerName).getBlobClient(mBlobName).getProperties().getBlobSize());
    }


}
