/*
 * Presents one Cloud Storage folder as a readable backup. The constructor takes a client from the
 * info once. get maps a key to a byte source for that blob, and nothing is fetched until that
 * source's stream is opened. keys lists what lies under the folder.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.util.backup.Backup;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSource;

/**
 * A Backup stored in a Google Cloud Storage bucket.
 * <br>
 * The files are streamed into the bucket.
 */
public class GoogleCloudBackup implements Backup {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackup.class);

	/**
	 * GoogleCloudBackupInfo checks a URI's scheme against this value, ignoring case.
	 */
	public static String SCHEME = "gs";
	private final Storage mStorage;
	private final GoogleCloudBackupInfo mInfo;

	public GoogleCloudBackup(final GoogleCloudBackupInfo theInfo) {
		mInfo = theInfo;
		mStorage = theInfo.getStorage();
	}

	@Override
	public String toString() {
		return String.format("Backup(%s/%s)", mInfo.getBucket(), mInfo.getPath());
	}

	@Override
	public ByteSource get(final String theKey) {
		LOGGER.debug("Getting a GCP ByteSource with key {}", theKey);
		// The info's path is empty or ends in "/", so path "backups/db1/" and key "data" give blob
		// "backups/db1/data".
		return new GoogleCloudByteSource(mStorage, mInfo.getBucket(), mInfo.getPath() + theKey);
	}

	@Override
	public List<String> keys() {
		// Lists blobs under the path across all result pages and keeps the text after the last
		// "/", so "backups/db1/data" becomes "data"; deeper blobs also reduce to their last
		// segment, so names can repeat.
		return Streams.stream(mStorage.list(mInfo.getBucket(), Storage.BlobListOption.prefix(mInfo.getPath())).iterateAll())
	                   .map(BlobInfo::getName)
	                   .map(theName -> theName.contains("/")
	                                   ? theName.substring(theName.lastIndexOf("/") + 1)
	                                   : theName)
	                   .collect(Collectors.toList());
	}

	@Override
	public void dispose() throws IOException {
	}
}
