package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.selrobex.drasator.util.backup.Backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.ByteSource;

/**
 * Represents a Backup stored in AWS S3 aka a bucket and key pair.
 * <br>
 * The Object content of the S3 resources are the contents of the DB backup.
 *
 */
public class S3Backup implements Backup {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3Backup.class);
	public static String SCHEME = "s3";
	private final AmazonS3 mS3Client;
	private final S3BackupInfo mS3Info;

	public S3Backup(final S3BackupInfo aS3Info) {
		LOGGER.debug("Creating an S3 Backup object");
		mS3Info = aS3Info;
		// The client is built once at construction from the info's credentials.
		mS3Client = aS3Info.getClient();
	}

	@Override
	public String toString() {
		return String.format("Backup(%s/%s)", mS3Info.getBucket(), mS3Info.getPath());
	}

	@Override
	public ByteSource get(final String theKey) {
		LOGGER.debug("Getting an S3 ByteSource with key {}", theKey);
		// A "/" is placed between path and key: path "backups" and key "data" give
		// "backups/data", and an empty path gives "data".
		return new S3ByteSource(mS3Client, mS3Info.getBucket(), prefix() + theKey);
	}

	private String prefix() {
		final String aPath = mS3Info.getPath();
		return aPath == null || aPath.isEmpty() ? "" : aPath + "/";
	}

	@Override
	public List<String> keys() {
		final List<String> aKeyList = new ArrayList<>();
		ObjectListing aObjectList = null;

		// Collects keys under path plus "/" across all listing pages, with that prefix removed, so
		// "backups/data" becomes "data".
		final String aPrefix = prefix();
		do {
			// fetch the first page, then continue from the previous listing while it is truncated
			aObjectList = aObjectList == null
			              ? mS3Client.listObjects(mS3Info.getBucket(), aPrefix)
			              : mS3Client.listNextBatchOfObjects(aObjectList);
			List<S3ObjectSummary> aSum = aObjectList.getObjectSummaries();
			aSum.forEach(o -> aKeyList.add(o.getKey().substring(aPrefix.length())));
		} while (aObjectList.isTruncated());

		return aKeyList;
	}

	@Override
	public void dispose() throws IOException {
	}

}
