package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>BackupRepository</code> provides access to a bucket in Google Cloud Storage containing
 * Drasator database backups.
 * <br>
 * The bucket can optionally have a non-empty path to use as the root of the backup directory.
 */
public class GoogleCloudBackupRepository implements BackupRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupRepository.class);

	private final GoogleCloudBackupInfo mInfo;

	public GoogleCloudBackupRepository(final GoogleCloudBackupInfo theInfo) {
		mInfo = theInfo;
	}

	@Override
	public Collection<String> databases() {
		// Builds a new client per call, lists every blob under the root path across all pages, and
		// returns each distinct first path segment after the root; "root/db1/data" yields "db1",
		// and a blob directly under the root names no database.
		return Streams.stream(mInfo.getStorage().list(mInfo.getBucket(), Storage.BlobListOption.prefix(mInfo.getPath())).iterateAll())
		              .map(BlobInfo::getName)
		              .map(theName -> theName.substring(mInfo.getPath().length()))
		              .filter(theName -> theName.contains("/"))
		              .map(theName -> theName.substring(0, theName.indexOf("/")))
		              .distinct()
		              .collect(ImmutableCollectors.toList());
	}

	@Override
	public Backup getDbBackup(final String theDbName) throws IOException {
		// Works on a copy so this repository's own path is not changed; the database name is
		// appended followed by a trailing "/".
		GoogleCloudBackupInfo aNewInfo = new GoogleCloudBackupInfo(mInfo);
		aNewInfo.setPath(aNewInfo.getPath() + theDbName + "/");
		return new GoogleCloudBackup(aNewInfo);
	}

}
