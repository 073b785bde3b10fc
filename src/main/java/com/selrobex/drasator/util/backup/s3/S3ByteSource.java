package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Optional;
import shadow.com.google.common.google.common.io.ByteSource;

/**
 * A ByteSource backed by S3.
 */
public class S3ByteSource extends ByteSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSource.class);
	private final AmazonS3 mS3Client;
	private final String mBucketName;
	private final String mKeyName;

	S3ByteSource(final AmazonS3 theS3Client, final String theBucketName, final String theKeyName) {
		LOGGER.debug("Creating the byte source bucket: {} key: {}", theBucketName, theKeyName);
		mBucketName = theBucketName;
		mKeyName = theKeyName;
		mS3Client = theS3Client;
	}

	@Override
	public InputStream openStream() throws IOException {
		LOGGER.debug("opening the input stream for bucket: {} key: {}", mBucketName, mKeyName);
		// Each call returns a new download stream for the key.
		return new S3MultipartDownloader(mS3Client, mBucketName, mKeyName);
	}

	@Override
	public Optional<Long> sizeIfKnown() {
		// Issues a metadata request for the object on every call just to read its content length; this
		// never returns absent, and a missing object raises the client's exception.
		return Optional.of(mS3Client.getObjectMetadata(mBucketName, mKeyName).getContentLength());
	}

}
