/*
 * Parses an "s3" URI into an endpoint host and port, a bucket, a key prefix, a region and
 * credentials, and builds S3 clients from them. Credentials come from the query when both key and
 * secret are present; otherwise they come from the EC2 instance profile, which is fetched during
 * construction so that a host without one fails at once. S3Backup and S3BackupSink call getClient.
 * The copy constructor plus setPath lets a caller derive another prefix.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.selrobex.drasator.DrasatorException;

import java.net.URI;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Utilities for working with AWS S3.
 */
public class S3BackupInfo {


	private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupInfo.class);

	private final String mHostname;
	/**
	 * Holds -1 when the URI has no port, as java.net.URI reports it.
	 */
	private final int mPort;
	private final String mRegion;
	private final URI mUri;
	private String mBucket;
	private String mPath;
	private String mAccessKey;
	private String mAccessSecret;

	private AWSCredentialsProvider mAWSCredentialsProvider = null;

	static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
	static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";

	public S3BackupInfo(final S3BackupInfo aSrc) {
		mHostname = aSrc.mHostname;
		mPort = aSrc.mPort;
		mRegion = aSrc.mRegion;
		mUri = aSrc.mUri;
		mBucket = aSrc.mBucket;
		mPath = aSrc.mPath;
		mAccessKey = aSrc.mAccessKey;
		mAccessSecret = aSrc.mAccessSecret;
		mAWSCredentialsProvider = aSrc.mAWSCredentialsProvider;
	}

	/**
	 * Creates the necessary parts to access an S3 backup.
	 *
	 * @param theUrl  The URL for the location in S3 of the DB backup.
	 */
	public S3BackupInfo(final URI theUrl) {
		mUri = theUrl;

		String aScheme = theUrl.getScheme();
		if (!S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
			throw new DrasatorException(String.format("%s is invalid, this object is only useful for s3:// URLs", aScheme));
		}

		mHostname = Optional.ofNullable(theUrl.getHost())
		                    .orElse(theUrl.getAuthority());

		mPort = theUrl.getPort();
		theUrl.getQuery();

		String aPath = theUrl.getPath();

		// Requires a non-empty path; an empty one makes charAt throw.
		if (aPath.charAt(0) == '/') {
			aPath = aPath.substring(1);
		}

		// The first segment is the bucket and the rest is the prefix, so "bucket/a/b" gives bucket
		// "bucket" and path "a/b", and "bucket" alone gives an empty path; no trailing "/" is
		// added here.
		int aSlashNdx = aPath.indexOf('/');
		if (aSlashNdx == -1) {
			this.mBucket = aPath;
			mPath = "";
		} else {
			this.mBucket = aPath.substring(0, aSlashNdx);
			mPath = aPath.substring(aSlashNdx + 1);
		}

		String aRegion = null;
		String aAccessKey = null;
		String aAccessSecret = null;

		// "region" is matched with case and the credential names without case; a repeated name
		// overwrites the earlier value.
		for (NameValuePair aPair : URLEncodedUtils.parse(theUrl, "UTF-8")) {
			if (aPair.getName().equals("region")) {
				aRegion = aPair.getValue();
			} else if (aPair.getName().equalsIgnoreCase(AWS_ACCESS_KEY_ID)) {
				aAccessKey = aPair.getValue();
			} else if (aPair.getName().equalsIgnoreCase(AWS_SECRET_ACCESS_KEY)) {
				aAccessSecret = aPair.getValue();
			}
		}

		mRegion = aRegion;
		mAccessKey = aAccessKey;
		mAccessSecret = aAccessSecret;

		// Look for credentials first from the URL
		if (aAccessKey != null && aAccessSecret != null) {
			// Static credentials are used only when both values are present; with just one, the
			// instance profile is tried instead.
			mAWSCredentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(aAccessKey, aAccessSecret));
		} else {
			try {
				// If access is not in the URL look in ec2 instance profile
				mAWSCredentialsProvider = InstanceProfileCredentialsProvider.getInstance();
				// Forces a fetch now, so missing instance metadata fails construction with a
				// DrasatorException that carries the cause as suppressed.
				mAWSCredentialsProvider.refresh();
				mAWSCredentialsProvider.getCredentials();
			} catch (Exception e) {
				DrasatorException exception = new DrasatorException("The AWS security credentials must be set");
				exception.addSuppressed(e);
				throw exception;
			}
		}

		if (mAWSCredentialsProvider == null) {
			throw new DrasatorException("The AWS security credentials must be set");
		}
	}

	public AmazonS3 getClient() {

		// The shared provider is refreshed each time a client is built, so instance-profile
		// credentials are renewed for new clients.
		mAWSCredentialsProvider.refresh();

		// Path-style access puts the bucket in the URL path rather than the host name, which
		// custom endpoints rely on.
		AmazonS3ClientBuilder aClientBuilder = AmazonS3ClientBuilder
			.standard()
			.withCredentials(mAWSCredentialsProvider)
			.withPathStyleAccessEnabled(true);

		if (mHostname != null) {
			LOGGER.debug("Using S3 hostname {}", mHostname);
			aClientBuilder = aClientBuilder.withEndpointConfiguration(
				new AwsClientBuilder.EndpointConfiguration(String.format(mPort == -1 ? "http://%s" : "http://%s:%d", mHostname, mPort), mRegion));
		} else if (mRegion != null){
			LOGGER.debug("Using S3 region {}", mRegion);
			aClientBuilder = aClientBuilder.withRegion(mRegion);
		}
		return aClientBuilder.build();
	}

	public String getHostname() {
		return mHostname;
	}

	public int getPort() {
		return mPort;
	}

	public String getRegion() {
		return mRegion;
	}

	public String getURL() {
		return mUri.toString();
	}

	public String getBucket() {
		return mBucket;
	}

	public String getAccessKey() {
		return mAccessKey;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}

	public String getPath() {
		return mPath;
	}

	@VisibleForTesting
	void setPath(String thePath) {
		mPath = thePath;
	}

}
