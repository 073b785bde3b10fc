/*
 * Points at one blob and writes it lazily. Each openStream opens a new write channel for the
 * bucket and blob name and wraps it as an OutputStream; closing that stream finishes the upload.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * A <code>ByteSink</code> backed by Google Cloud Storage.
 */
public class GoogleCloudByteSink extends ByteSink {

	private final Storage mStorage;
	private final String mBucketName;
	private final String mBlobName;

	GoogleCloudByteSink(final Storage theStorage, final String theBucketName, final String theBlobName) {
		mStorage = theStorage;
		mBucketName = theBucketName;
		mBlobName = theBlobName;
	}

	@Override
	public OutputStream openStream() throws IOException {

		BlobId aBlobId = BlobId.of(mBucketName, mBlobName);
		// Only the name is set; no content type or other metadata is given to the blob.
		BlobInfo aBlobInfo = BlobInfo.newBuilder(aBlobId).build();

		return Channels.newOutputStream(mStorage.writer(aBlobInfo));
	}
}
