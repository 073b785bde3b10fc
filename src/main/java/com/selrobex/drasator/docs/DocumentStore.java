/*
 * Keeps document bytes by name in one of two backends, chosen once by open from the database's
 * options. Local writes each document as a file in one directory; S3 writes it as an object in one
 * bucket under a key prefix. Both turn a name into a storage key through key and back through
 * name, so any string can be stored and names lists the original names. Both signal a missing
 * document from get and delete the same way, by throwing the exception built by unknown. put
 * overwrites without complaint.
 */
package com.selrobex.drasator.docs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.upplication.s3fs.AmazonS3ClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.selrobex.drasator.metadata.MetaProperty;

/**
 * The documents of a database, kept where its options say (see {@link BitesOptions}): in a directory
 * (<code>docs.filesystem.uri</code> <code>file:///</code>, <code>docs.path</code> relative to the database's directory
 * or absolute) or on Amazon S3 (<code>s3:///</code>, or <code>s3://[key:secret@]host:port/</code> for another
 * endpoint; <code>docs.path</code> <code>/bucket/path</code>; <code>docs.s3.protocol</code>). Each document is kept
 * under its URL-encoded name.
 */
public abstract class DocumentStore {

	/**
	 * The store of a database whose directory and options are given; with <code>docs.filesystem.uri</code>
	 * <code>none</code> documents are refused.
	 */
	public static DocumentStore open(final String theDb, final Path theDbDir, final Function<MetaProperty<String>, String> theOptions) {
		// Trimmed so that surrounding spaces neither hide the none value nor make URI.create
		// reject the text.
		final String aUri = theOptions.apply(BitesOptions.DOCS_FILESYSTEM_URI).trim();
		final String aPath = theOptions.apply(BitesOptions.DOCS_PATH);
		if (aUri.equalsIgnoreCase("none")) {
			throw new UnsupportedOperationException("Documents are not stored for the database " + theDb + " (" + BitesOptions.DOCS_FILESYSTEM_URI.getName() + " is none)");
		}
		// URI.create already fails on malformed text. A value with no scheme, such as a bare path,
		// leaves getScheme null, matches neither branch and ends in the IllegalArgumentException
		// below.
		final URI aFileSystem = URI.create(aUri);
		if ("file".equalsIgnoreCase(aFileSystem.getScheme())) {
			// Path.resolve returns an absolute docs.path unchanged, so only a relative one lands
			// under the database directory. The host and path of the file URI itself are not used.
			return new Local(theDbDir.resolve(aPath));
		}
		if ("s3".equalsIgnoreCase(aFileSystem.getScheme())) {
			// The whole URI is passed on because its host, port and user info pick the endpoint
			// and credentials, while docs.path names the bucket and prefix.
			return new S3(aFileSystem, theOptions.apply(BitesOptions.DOCS_S3_PROTOCOL), aPath);
		}
		throw new IllegalArgumentException("Unsupported " + BitesOptions.DOCS_FILESYSTEM_URI.getName() + ": " + aUri);
	}

	/**
	 * Store a document, replacing the one of the same name.
	 */
	public abstract void put(String theName, byte[] theContents) throws IOException;

	/**
	 * @return the contents of the document, to be closed by the caller
	 * @throws UnknownDocumentException if there is no such document
	 */
	public abstract InputStream get(String theName) throws IOException;

	/**
	 * @throws UnknownDocumentException if there is no such document
	 */
	public abstract void delete(String theName) throws IOException;

	/**
	 * @return the names of the documents stored
	 */
	public abstract List<String> names() throws IOException;

	/**
	 * URLEncoder leaves '.' as it is, so the first character of a name that starts with a dot is
	 * escaped by hand: ".." becomes "%2E." and decodes back to "..". It also turns '/' into %2F
	 * and a space into '+', so a key never contains a slash, which S3.names relies on.
	 */
	static String key(final String theName) {
		final String aKey = URLEncoder.encode(theName, StandardCharsets.UTF_8);
		// "." and ".." name no file of their own
		return aKey.startsWith(".") ? "%2E" + aKey.substring(1) : aKey;
	}

	/**
	 * Inverse of key: "a+b%2Fc" decodes to "a b/c". A key that is not valid percent-encoding makes
	 * URLDecoder throw IllegalArgumentException.
	 */
	static String name(final String theKey) {
		return URLDecoder.decode(theKey, StandardCharsets.UTF_8);
	}

	/**
	 * Returns rather than throws, so callers write throw unknown(name) and the compiler sees that
	 * branch end.
	 */
	static UnknownDocumentException unknown(final String theName) {
		return new UnknownDocumentException("Unknown document: " + theName);
	}

	/**
	 * Documents as the files of a directory.
	 */
	private static final class Local extends DocumentStore {

		/**
		 * Not created until the first put; before that, get reports every name unknown and names
		 * returns an empty list.
		 */
		private final Path mDir;

		private Local(final Path theDir) {
			mDir = theDir;
		}

		@Override
		public void put(final String theName, final byte[] theContents) throws IOException {
			// createDirectories returns the directory and does nothing if it already exists.
			// Files.write with no options creates or truncates the file, which is what makes put
			// replace an existing document.
			Files.write(Files.createDirectories(mDir).resolve(key(theName)), theContents);
		}

		@Override
		public InputStream get(final String theName) throws IOException {
			final Path aFile = mDir.resolve(key(theName));
			// A directory or other non-regular entry under the key counts as no document, so
			// callers never get a stream over something that is not a file.
			if (!Files.isRegularFile(aFile)) {
				throw unknown(theName);
			}
			return Files.newInputStream(aFile);
		}

		@Override
		public void delete(final String theName) throws IOException {
			// deleteIfExists answers false for a missing file, which turns absence into the
			// unknown-document exception instead of a silent no-op.
			if (!Files.deleteIfExists(mDir.resolve(key(theName)))) {
				throw unknown(theName);
			}
		}

		@Override
		public List<String> names() throws IOException {
			// A store never written to has no directory yet. Answering with an empty list avoids
			// both the NoSuchFileException from Files.list and creating the directory during a
			// read.
			if (!Files.isDirectory(mDir)) {
				return new ArrayList<>();
			}
			// Files.list holds an open directory handle, so the stream is closed by
			// try-with-resources. Non-regular entries are skipped, and the decoded names are
			// sorted so the order is stable.
			try (Stream<Path> aFiles = Files.list(mDir)) {
				return aFiles.filter(Files::isRegularFile).map(aFile -> name(aFile.getFileName().toString())).sorted().collect(Collectors.toList());
			}
		}
	}

	/**
	 * Documents as the objects of a bucket under a prefix, through the S3 client of the S3 file system provider.
	 */
	private static final class S3 extends DocumentStore {

		private final AmazonS3 mClient;

		private final String mBucket;

		private final String mPrefix;

		private S3(final URI theFileSystem, final String theProtocol, final String thePath) {
			// Leading slashes are dropped and the first remaining slash splits the bucket from the
			// prefix. The prefix always ends in exactly one slash or is empty: "/bucket/docs"
			// gives "docs/", "/bucket/a//" gives "a/", and "/bucket" or "/bucket/" give an empty
			// prefix. A value of "/" or "" names no bucket and is refused.
			final String aPath = thePath.replaceFirst("^/+", "");
			final int aSlash = aPath.indexOf('/');
			if (aPath.isEmpty()) {
				throw new IllegalArgumentException(BitesOptions.DOCS_PATH.getName() + " names no bucket: " + thePath);
			}
			mBucket = aSlash < 0 ? aPath : aPath.substring(0, aSlash);
			mPrefix = aSlash < 0 || aSlash == aPath.length() - 1 ? "" : aPath.substring(aSlash + 1).replaceFirst("/*$", "/");

			final Properties aProps = new Properties();
			aProps.setProperty("s3fs_protocol", theProtocol);
			// Path-style access keeps the endpoint host as given and puts the bucket in the
			// request path.
			aProps.setProperty("s3fs_path_style_access", "true");
			// The user info is split at the first colon only, so a secret containing colons stays
			// whole. User info without a colon sets no keys.
			if (theFileSystem.getUserInfo() != null && theFileSystem.getUserInfo().contains(":")) {
				// the access key and secret of the file system's URI, as the provider reads them
				final String[] aKeys = theFileSystem.getUserInfo().split(":", 2);
				aProps.setProperty("s3fs_access_key", aKeys[0]);
				aProps.setProperty("s3fs_secret_key", aKeys[1]);
			}
			mClient = new AmazonS3ClientFactory().getAmazonS3(theFileSystem, aProps);
		}

		@Override
		public void put(final String theName, final byte[] theContents) {
			final ObjectMetadata aMetadata = new ObjectMetadata();
			// Giving the length up front lets the client send the byte array with a known size.
			aMetadata.setContentLength(theContents.length);
			mClient.putObject(mBucket, mPrefix + key(theName), new ByteArrayInputStream(theContents), aMetadata);
		}

		@Override
		public InputStream get(final String theName) {
			try {
				return mClient.getObject(mBucket, mPrefix + key(theName)).getObjectContent();
			}
			catch (AmazonS3Exception e) {
				// A missing key fails with status 404, and only that status becomes the
				// unknown-document exception; any other service error is rethrown as it is.
				if (e.getStatusCode() == 404) {
					throw unknown(theName);
				}
				throw e;
			}
		}

		@Override
		public void delete(final String theName) {
			// Deleting an absent S3 key succeeds without error, so existence is checked first in
			// order to report unknown names the way Local does.
			if (!mClient.doesObjectExist(mBucket, mPrefix + key(theName))) {
				throw unknown(theName);
			}
			mClient.deleteObject(mBucket, mPrefix + key(theName));
		}

		@Override
		public List<String> names() {
			final List<String> aNames = new ArrayList<>();
			// Each listing returns one page. The loop follows isTruncated and
			// listNextBatchOfObjects to the last page, so a prefix holding 2,500 keys with the
			// default page size of 1,000 takes three pages.
			ObjectListing aListing = mClient.listObjects(mBucket, mPrefix);
			while (true) {
				for (S3ObjectSummary aObject : aListing.getObjectSummaries()) {
					// Every key starts with mPrefix because it was the listing prefix, and cutting
					// it off leaves the encoded name. A remaining slash marks an object in a
					// deeper folder, which key never produces, so that object is skipped. Unlike
					// Local, names come back in listing order, not sorted by decoded name.
					final String aKey = aObject.getKey().substring(mPrefix.length());
					if (!aKey.contains("/")) {
						aNames.add(name(aKey));
					}
				}
				if (!aListing.isTruncated()) {
					return aNames;
				}
				aListing = mClient.listNextBatchOfObjects(aListing);
			}
		}
	}
}
