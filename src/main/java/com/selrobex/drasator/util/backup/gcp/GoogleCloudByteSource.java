/*
 * Reads one blob lazily. Nothing contacts storage until openStream, which looks up the blob and
 * wraps its read channel as an InputStream. Every call repeats the lookup.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSource;

/**
 * A ByteSource backed by Google Cloud Storage.
 */
public class GoogleCloudByteSource extends ByteSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudByteSource.class);

	private final Storage mStorage;
	private final String mBucketName;
	private final String mBlobName;

	GoogleCloudByteSource(final Storage theStorage, final String theBucketName, final String theBlobName) {
		mStorage = theStorage;
		mBucketName = theBucketName;
		mBlobName = theBlobName;
	}

	@Override
	public InputStream openStream() throws IOException {
		LOGGER.info("opening the input stream for bucket: {} blob: {}", mBucketName, mBlobName);
		// The client returns null for a missing blob; it is turned into a checked IOException
		// naming the blob and bucket.
		final Blob aBlob = mStorage.get(mBucketName, mBlobName);
		if (aBlob == null) {
			throw new IOException(String.format("The GCP blob %s was not found in the bucket %s", mBlobName, mBucketName));
		}

		return Channels.newInputStream(aBlob.reader());
	}
}
