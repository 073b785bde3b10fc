/*
 * Lists and opens per-database backups kept in one Azure blob container. Database names come from
 * blob names below the repository path. getDbBackup returns a backup over new info built from this
 * repository's info, with the path set to the path plus the database name.
 */
package com.selrobex.drasator.util.backup.azure;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.azure.storage.blob.models.BlobItem;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;

/**
 * A <code>BackupRepository</code> in an Azure Storage container: each database has its backup under its own
 * prefix below the path of the repository.
 */
public class AzureStorageBackupRepository implements BackupRepository {

	private final AzureStorageBackupInfo mInfo;

	public AzureStorageBackupRepository(final AzureStorageBackupInfo theInfo) {
		mInfo = theInfo;
	}

	private String prefix() {
		// A null or empty path means the container root; otherwise the path gets one trailing
		// slash, so "bk" becomes "bk/".
		return mInfo.getPath() == null || mInfo.getPath().isEmpty() ? "" : mInfo.getPath() + "/";
	}

	@Override
	public Collection<String> databases() {
		final String aPrefix = prefix();
		final Set<String> aDatabases = new LinkedHashSet<>();
		// Lists every blob in the container and filters by prefix here, so the cost grows with the
		// whole container.
		for (BlobItem aBlobItem : mInfo.getClient().getBlobContainerClient(mInfo.getContainer()).listBlobs()) {
			final String aName = aBlobItem.getName();
			// the first segment after the path names the database
			if (aName.startsWith(aPrefix) && aName.indexOf('/', aPrefix.length()) > aPrefix.length()) {
				// With path "bk", the blob "bk/sales/full/x" adds "sales". A blob directly under
				// the path adds nothing, and neither does "bk//x", because its slash sits at the
				// prefix length. The set keeps one name per database, in first-seen order.
				aDatabases.add(aName.substring(aPrefix.length(), aName.indexOf('/', aPrefix.length())));
			}
		}
		return aDatabases;
	}

	@Override
	public Backup getDbBackup(final String theDbName) throws IOException {
		final AzureStorageBackupInfo aInfo = new AzureStorageBackupInfo(mInfo);
		aInfo.setPath(prefix() + theDbName);
		return new AzureStorageBackup(aInfo);
	}
}
