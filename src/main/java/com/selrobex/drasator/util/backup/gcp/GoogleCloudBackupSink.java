/*
 * Writes backup files into a Cloud Storage bucket under a prefix given by the caller. The
 * constructor builds a client once from the info. get turns each key into a sink whose stream
 * uploads that blob. createBackup reopens the info's location for reading.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.drasator.util.backup.Backup;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * A sink for streaming download of data to Google Cloud Storage.
 */
public class GoogleCloudBackupSink implements Backup.BackupSink {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupSink.class);

	private final Storage mStorage;
	private final String mBucketName;
	private final String mPath;
	private final GoogleCloudBackupInfo mBackupInfo;

	public GoogleCloudBackupSink(final GoogleCloudBackupInfo theInfo, final String thePath) {
		mBackupInfo = theInfo;
		mBucketName = theInfo.getBucket();
		mPath = thePath;
		mStorage = theInfo.getStorage();
	}

	@Override
	public ByteSink get(final String theKey) throws IOException {

		String aKey = theKey;

		// A "/" is added only when missing, so prefix "backups/db1" or "backups/db1/" with key
		// "data" both give "backups/db1/data"; a null prefix uses the key alone.
		if (mPath != null) {
			// path should not have a leading "/" since bucket names do not start with a "/"
			aKey = mPath + (mPath.endsWith("/") ? "" : "/") + theKey;
		}

		LOGGER.debug("GCP backup key {}", aKey);

		return new GoogleCloudByteSink(mStorage, mBucketName, aKey);
	}

	@Override
	public Backup createBackup() throws IOException {
		// The returned backup builds its own client and reads under the info's path, not under
		// this sink's prefix.
		return new GoogleCloudBackup(mBackupInfo);
	}

	@Override
	public File getTarget() {
		// A bucket target has no local file.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTargetLocation() {
		return mBackupInfo.getUri();
	}
}
