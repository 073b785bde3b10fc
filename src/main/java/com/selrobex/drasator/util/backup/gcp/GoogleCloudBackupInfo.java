/*
 * Parses a "gs" URI into a bucket, an object-name prefix, a credentials file and an optional
 * endpoint host, and builds storage clients from them. The URI constructor validates and
 * normalizes once. The copy constructor plus setPath lets a caller such as the repository derive a
 * new prefix without changing the source. getStorage supplies clients to the backup, sink and
 * repository.
 */
package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.drasator.DrasatorException;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Utilities for working with Google Cloud Backup paths.
 */
public class GoogleCloudBackupInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupInfo.class);

	private final URI mUri;
	private String mBucket;
	/**
	 * Holds the prefix, either empty or ending in "/"; it is not final so that setPath can replace
	 * it on a copy.
	 */
	private String mPath;
	private final File mCredentialsFile;
	/**
	 * Required query parameter giving the path of the service account key file; the name is
	 * matched with case.
	 */
	static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";
	/**
	 * The optional query parameter naming another storage endpoint than Google's (an emulator's, e.g. http://127.0.0.1:4443)
	 */
	static final String STORAGE_EMULATOR_HOST = "STORAGE_EMULATOR_HOST";
	private final String mHost;

	/**
	 * Copies each field, so setPath on the copy leaves theInfo unchanged; the URI and File are
	 * immutable and can be shared.
	 */
	public GoogleCloudBackupInfo(GoogleCloudBackupInfo theInfo) {
		mUri = theInfo.mUri;
		mBucket = theInfo.mBucket;
		mPath = theInfo.mPath;
		mCredentialsFile = theInfo.mCredentialsFile;
		mHost = theInfo.mHost;
	}

	/**
	 * Creates the necessary parts to access a Google Cloud Platform backup.
	 * @param theUri  URL for the location of the DB backup in Google Cloud.
	 */
	public GoogleCloudBackupInfo(URI theUri) {
		mUri = theUri;
		String aScheme = theUri.getScheme();

		if (!GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)) {
			throw new DrasatorException(String.format("%s is invalid, this object is only useful for %s:// URLs", aScheme, GoogleCloudBackup.SCHEME));
		}

		mBucket = Optional.ofNullable(theUri.getHost())
		                  .orElse(theUri.getAuthority());

		mPath = theUri.getPath();
		// "/backups/db1" becomes "backups/db1", because object names carry no leading slash.
		if (mPath.startsWith("/")) {
			mPath = mPath.substring(1);
		}

		// Makes plain concatenation in GoogleCloudBackup.get work: "backups/db1" becomes
		// "backups/db1/", while an empty path stays empty so the bucket root is used.
		if (!mPath.endsWith("/") && !mPath.isEmpty()) {
			mPath += "/";
		}

		// Query values are decoded as UTF-8 and the first match wins; if the parameter is missing,
		// construction fails.
		final NameValuePair aGACPair = URLEncodedUtils.parse(theUri, "UTF-8")
		                                         .stream()
		                                         .filter(theNVP -> theNVP.getName().equals(GOOGLE_APPLICATION_CREDENTIALS))
		                                         .findFirst()
		                                         .orElseThrow(() -> new DrasatorException("Google Cloud account credentials file path must be set"));

		// The file is not opened here; a missing file only shows up when getStorage reads it.
		mCredentialsFile = new File(aGACPair.getValue());
		// Stays null when absent, which makes getStorage keep the library's default endpoint.
		mHost = URLEncodedUtils.parse(theUri, "UTF-8")
		                       .stream()
		                       .filter(theNVP -> theNVP.getName().equals(STORAGE_EMULATOR_HOST))
		                       .map(NameValuePair::getValue)
		                       .findFirst()
		                       .orElse(null);
	}

	/**
	 * Builds a new client on every call, reading the service account key file each time; a missing
	 * file and an unreadable one raise different DrasatorExceptions.
	 */
	public Storage getStorage() {
		try {
			final StorageOptions.Builder aBuilder = StorageOptions.newBuilder()
			                                                      .setCredentials(ServiceAccountCredentials.fromStream(new FileInputStream(mCredentialsFile)));
			// The default Google endpoint is replaced only when an emulator host was given.
			if (mHost != null) {
				aBuilder.setHost(mHost);
			}
			return aBuilder.build().getService();
		} catch (FileNotFoundException e) {
			throw new DrasatorException("Google Cloud account credentials file does not exist", e);
		} catch (IOException e) {
			throw new DrasatorException("Error reading Google Cloud account credentials file", e);
		}
	}

	public String getBucket() {
		return mBucket;
	}

	public String getPath() {
		return mPath;
	}

	@VisibleForTesting
	void setPath(String thePath) {
		mPath = thePath;
	}

	public String getUri() {
		return mUri.toString();
	}

}
