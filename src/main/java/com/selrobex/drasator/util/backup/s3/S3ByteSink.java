/*
 * Stands for one S3 object as a ByteSink. Each openStream creates a fresh S3MultipartUploader for
 * the same bucket, key and metadata, so every opened stream writes the whole object anew.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * A ByteSink backed by S3.
 *
 */
public class S3ByteSink extends ByteSink {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSink.class);
	private final AmazonS3 mS3Client;
	private final String mBucketName;
	private final String mKeyName;
	private final ObjectMetadata mObjectMetadata;

	S3ByteSink(final AmazonS3 theS3Client, final String theBucketName, final String theKeyName, final ObjectMetadata theObjectMetadata) {
		mBucketName = theBucketName;
		mKeyName = theKeyName;
		mS3Client = theS3Client;
		mObjectMetadata = theObjectMetadata;
	}

	@Override
	public OutputStream openStream() throws IOException {
		LOGGER.debug("Starting new multipart uploader");
		// The metadata instance is shared by every stream opened here and, through S3BackupSink,
		// by all its sinks.
		return new S3MultipartUploader(mS3Client, mBucketName, mKeyName, mObjectMetadata);
	}

}
