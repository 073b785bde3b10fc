/*
 * Lists and opens per-database backups kept in one S3 bucket. Databases are the common prefixes
 * one level below the repository path. getDbBackup returns a backup over new info built from this
 * repository's info, with the path extended by the database name.
 */
package com.selrobex.drasator.util.backup.s3;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;

/**
 * A <code>BackupRepository</code> in an S3 bucket: each database has its backup under its own prefix below the
 * path of the repository.
 */
public class S3BackupRepository implements BackupRepository {

	private final S3BackupInfo mInfo;

	public S3BackupRepository(final S3BackupInfo theInfo) {
		mInfo = theInfo;
	}

	private String prefix() {
		return mInfo.getPath() == null || mInfo.getPath().isEmpty() ? "" : mInfo.getPath() + "/";
	}

	@Override
	public Collection<String> databases() {
		final AmazonS3 aClient = mInfo.getClient();
		final String aPrefix = prefix();
		final Set<String> aDatabases = new LinkedHashSet<>();
		ObjectListing aListing = null;
		do {
			// The first request lists under the prefix with the "/" delimiter, and later requests
			// continue a truncated listing until all pages are read. With path "bk", the common
			// prefix "bk/sales/" becomes "sales" once the prefix and the trailing slash are cut.
			aListing = aListing == null
			           ? aClient.listObjects(new ListObjectsRequest().withBucketName(mInfo.getBucket()).withPrefix(aPrefix).withDelimiter("/"))
			           : aClient.listNextBatchOfObjects(aListing);
			// each database is a common prefix "path/db/"
			aListing.getCommonPrefixes().forEach(p -> aDatabases.add(p.substring(aPrefix.length(), p.length() - 1)));
		} while (aListing.isTruncated());
		return aDatabases;
	}

	@Override
	public Backup getDbBackup(final String theDbName) throws IOException {
		final S3BackupInfo aInfo = new S3BackupInfo(mInfo);
		// Path "bk" and database "sales" give "bk/sales"; with no path, the path is the database
		// name alone.
		aInfo.setPath(prefix() + theDbName);
		return new S3Backup(aInfo);
	}
}
