/*
 * Writes backup files to S3 under a key prefix given by the caller. The constructor builds one
 * client. get returns a sink whose stream runs a multipart upload. createBackup reopens the info's
 * location for reading. Every sink receives the same metadata object.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.Beta;
import shadow.com.google.common.google.common.io.ByteSink;

/**
 * A sink for streaming download to S3 (aka bucket with a key).
 */
public class S3BackupSink implements Backup.BackupSink {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupSink.class);
	private final AmazonS3 mS3Client;
	private final String mBucketName;
	private final String mObjectKey;
	private final ObjectMetadata mObjectMetadata;
	private final S3BackupInfo mS3Info;

	public S3BackupSink(final S3BackupInfo theS3Info, final String thePath, final ObjectMetadata theObjectMetadata) {
		mS3Info = theS3Info;
		// The prefix comes from thePath, not from the info's own path.
		mObjectKey = thePath;
		mBucketName = theS3Info.getBucket();
		mObjectMetadata = theObjectMetadata;
		mS3Client = theS3Info.getClient();
	}

	@Beta
	@Override
	public ByteSink get(final String theKey) throws IOException {

		String aKey = theKey;

		// Always joins with "/", so prefix "backups/db1" and key "data" give "backups/db1/data"; a
		// null prefix uses the key alone.
		if (mObjectKey != null) {
			aKey = mObjectKey + "/" + theKey;
		}

		LOGGER.debug("S3 backup key {}", aKey);

		return new S3ByteSink(mS3Client, mBucketName, aKey, mObjectMetadata);
	}

	@Override
	public Backup createBackup() throws IOException {
		LOGGER.debug("Create S3 backup");

		// The backup reads under the info's path, which is independent of the prefix given to this
		// sink.
		return new S3Backup(mS3Info);
	}

	@Override
	public File getTarget() {
		// An S3 target has no local file.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTargetLocation() {
		return mS3Info.getURL();
	}
}
