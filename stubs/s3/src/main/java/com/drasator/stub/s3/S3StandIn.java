package com.drasator.stub.s3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Amazon S3 (the object store of s3:// backup locations): an HTTP server on a loopback address that
 * keeps each bucket as a directory and each object as a file under its root, and answers the REST calls of the AWS
 * SDK the backups make with path-style addressing: create bucket, put, get (whole or a byte range), head and delete an
 * object, list a bucket (prefix, delimiter, marker), and multipart uploads (initiate, upload part, complete, abort).
 * Request signatures are not checked; payloads sent in the SDK's signed chunks (aws-chunked) are decoded.
 */
public final class S3StandIn implements AutoCloseable {

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

	private final HttpServer mServer;

	private final Path mRoot;

	private final Path mUploads;

	private S3StandIn(final HttpServer theServer, final Path theRoot) throws IOException {
		mServer = theServer;
		mRoot = theRoot;
		mUploads = Files.createDirectories(theRoot.resolve(".uploads"));
	}

	/**
	 * Starts the stand-in on the given port of the loopback address (0: a free port), keeping the buckets under the
	 * given directory.
	 */
	public static S3StandIn start(final int thePort, final Path theRoot) throws IOException {
		final HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		final S3StandIn aStandIn = new S3StandIn(aServer, Files.createDirectories(theRoot));
		aServer.createContext("/", aStandIn::handle);
		aServer.setExecutor(Executors.newCachedThreadPool());
		aServer.start();
		return aStandIn;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String host() {
		return mServer.getAddress().getAddress().getHostAddress();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	public static void main(final String[] theArgs) throws IOException {
		final S3StandIn aStandIn = start(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 0,
		                                 Paths.get(theArgs.length > 1 ? theArgs[1] : "s3-stand-in"));
		System.out.println("S3 stand-in on " + aStandIn.host() + ":" + aStandIn.port());
	}

	private void handle(final HttpExchange theExchange) throws IOException {
		try {
			final URI aUri = theExchange.getRequestURI();
			final String aPath = URLDecoder.decode(aUri.getRawPath(), StandardCharsets.UTF_8).replaceFirst("^/+", "");
			final Map<String, String> aQuery = query(aUri.getRawQuery());
			final int aSlash = aPath.indexOf('/');
			final String aBucket = aSlash < 0 ? aPath : aPath.substring(0, aSlash);
			final String aKey = aSlash < 0 ? "" : aPath.substring(aSlash + 1);
			final String aMethod = theExchange.getRequestMethod();

			// Keys containing ".." are refused here with 400 InvalidRequest, while Amazon S3
			// stores such keys like any other.
			if (aBucket.isEmpty() || aBucket.startsWith(".") || aKey.contains("..")) {
				error(theExchange, 400, "InvalidRequest", "No bucket or an invalid key");
			}
			else if (aKey.isEmpty()) {
				bucket(theExchange, aMethod, aBucket, aQuery);
			}
			else if (!Files.isDirectory(mRoot.resolve(aBucket))) {
				error(theExchange, 404, "NoSuchBucket", "The specified bucket does not exist");
			}
			else if (aQuery.containsKey("uploads")) {
				final String aId = UUID.randomUUID().toString();
				Files.createDirectories(mUploads.resolve(aId));
				xml(theExchange, 200, "<InitiateMultipartUploadResult><Bucket>" + escape(aBucket) + "</Bucket><Key>" + escape(aKey)
				                      + "</Key><UploadId>" + aId + "</UploadId></InitiateMultipartUploadResult>");
			}
			else if (aQuery.containsKey("uploadId")) {
				upload(theExchange, aMethod, aBucket, aKey, aQuery);
			}
			else {
				object(theExchange, aMethod, aBucket, aKey);
			}
		}
		catch (RuntimeException | IOException e) {
			// Any failure ends here as 500 InternalError, including a malformed partNumber or a
			// part missing at completion, where Amazon S3 answers such requests with a 4xx code
			// such as InvalidArgument or InvalidPart.
			error(theExchange, 500, "InternalError", String.valueOf(e.getMessage()));
		}
		finally {
			theExchange.close();
		}
	}

	private void bucket(final HttpExchange theExchange, final String theMethod, final String theBucket, final Map<String, String> theQuery) throws IOException {
		final Path aDir = mRoot.resolve(theBucket);
		if ("PUT".equals(theMethod)) {
			Files.createDirectories(aDir);
			empty(theExchange, 200);
		}
		else if (!Files.isDirectory(aDir)) {
			error(theExchange, 404, "NoSuchBucket", "The specified bucket does not exist");
		}
		else if ("HEAD".equals(theMethod)) {
			empty(theExchange, 200);
		}
		else if ("GET".equals(theMethod)) {
			list(theExchange, theBucket, aDir, theQuery);
		}
		else {
			// DELETE of a bucket falls through to 405 here, while Amazon S3 deletes an empty
			// bucket.
			error(theExchange, 405, "MethodNotAllowed", theMethod);
		}
	}

	/**
	 * Lists the objects of a bucket in key order (version 1 of the listing): keys with the prefix after the marker;
	 * with a delimiter, keys with it after the prefix are rolled up into common prefixes.
	 */
	private void list(final HttpExchange theExchange, final String theBucket, final Path theDir, final Map<String, String> theQuery) throws IOException {
		// Only the version 1 parameters are read, so a list-type=2 request gets a version 1
		// answer, and max-keys is ignored: every match is returned with IsTruncated false, whereas
		// Amazon S3 returns at most max-keys (default 1000) per page and marks the rest as
		// truncated.
		final String aPrefix = theQuery.getOrDefault("prefix", "");
		final String aDelimiter = theQuery.getOrDefault("delimiter", "");
		final String aMarker = theQuery.getOrDefault("marker", "");
		final StringBuilder aContents = new StringBuilder();
		final TreeSet<String> aCommon = new TreeSet<>();
		final List<Path> aFiles = new ArrayList<>();
		try (Stream<Path> aWalk = Files.walk(theDir)) {
			aWalk.filter(Files::isRegularFile).forEach(aFiles::add);
		}
		final TreeSet<String> aKeys = new TreeSet<>();
		for (Path aFile : aFiles) {
			aKeys.add(theDir.relativize(aFile).toString().replace('\\', '/'));
		}
		for (String aKey : aKeys) {
			if (!aKey.startsWith(aPrefix) || aKey.compareTo(aMarker) <= 0) {
				continue;
			}
			final int aAt = aDelimiter.isEmpty() ? -1 : aKey.indexOf(aDelimiter, aPrefix.length());
			if (aAt >= 0) {
				aCommon.add(aKey.substring(0, aAt + aDelimiter.length()));
				continue;
			}
			final Path aFile = theDir.resolve(aKey);
			aContents.append("<Contents><Key>").append(escape(aKey)).append("</Key><LastModified>")
			         .append(ISO_DATE.format(Files.getLastModifiedTime(aFile).toInstant())).append("</LastModified><ETag>&quot;")
			         .append(etag(aFile)).append("&quot;</ETag><Size>").append(Files.size(aFile))
			         .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
		}
		final StringBuilder aPrefixes = new StringBuilder();
		for (String aCommonPrefix : aCommon) {
			aPrefixes.append("<CommonPrefixes><Prefix>").append(escape(aCommonPrefix)).append("</Prefix></CommonPrefixes>");
		}
		xml(theExchange, 200, "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + escape(theBucket) + "</Name><Prefix>"
		                      + escape(aPrefix) + "</Prefix><Marker>" + escape(aMarker) + "</Marker><MaxKeys>1000</MaxKeys>"
		                      + (aDelimiter.isEmpty() ? "" : "<Delimiter>" + escape(aDelimiter) + "</Delimiter>")
		                      + "<IsTruncated>false</IsTruncated>" + aContents + aPrefixes + "</ListBucketResult>");
	}

	private void object(final HttpExchange theExchange, final String theMethod, final String theBucket, final String theKey) throws IOException {
		final Path aFile = mRoot.resolve(theBucket).resolve(theKey);
		switch (theMethod) {
			case "PUT": {
				// Only the bytes are kept. Content-MD5 is not checked, and Content-Type and
				// x-amz-meta-* headers are dropped, so a later GET or HEAD always reports
				// application/octet-stream and no user metadata; Amazon S3 verifies Content-MD5
				// (BadDigest) and returns the stored type and metadata.
				final byte[] aBody = body(theExchange);
				Files.createDirectories(aFile.getParent());
				Files.write(aFile, aBody);
				writeEtag(aFile, md5(aBody));
				theExchange.getResponseHeaders().set("ETag", "\"" + etag(aFile) + "\"");
				empty(theExchange, 200);
				break;
			}
			case "DELETE":
				Files.deleteIfExists(aFile);
				Files.deleteIfExists(etagFile(aFile));
				empty(theExchange, 204);
				break;
			case "GET":
			case "HEAD":
				if (!Files.isRegularFile(aFile)) {
					error(theExchange, 404, "NoSuchKey", "The specified key does not exist.");
				}
				else {
					read(theExchange, "HEAD".equals(theMethod), aFile);
				}
				break;
			default:
				error(theExchange, 405, "MethodNotAllowed", theMethod);
		}
	}

	private void read(final HttpExchange theExchange, final boolean theHeadOnly, final Path theFile) throws IOException {
		final long aSize = Files.size(theFile);
		long aFirst = 0;
		long aLast = aSize - 1;
		final String aRange = theExchange.getRequestHeaders().getFirst("Range");
		final Matcher aMatcher = aRange == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(aRange);
		final boolean aPartial = aMatcher != null && aMatcher.matches();
		if (aPartial) {
			if (!aMatcher.group(1).isEmpty()) {
				aFirst = Long.parseLong(aMatcher.group(1));
				if (!aMatcher.group(2).isEmpty()) {
					aLast = Math.min(aLast, Long.parseLong(aMatcher.group(2)));
				}
			}
			else if (!aMatcher.group(2).isEmpty()) {
				aFirst = Math.max(0, aSize - Long.parseLong(aMatcher.group(2)));
			}
		}
		// A range starting past the end gives a 206 with an empty body here: bytes=100- on a
		// 10-byte object gives first 100, last 9, length 0. Amazon S3 answers 416 InvalidRange
		// instead.
		final long aLength = Math.max(0, aLast - aFirst + 1);
		theExchange.getResponseHeaders().set("ETag", "\"" + etag(theFile) + "\"");
		theExchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(theFile).toInstant()));
		theExchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		theExchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (aPartial) {
			theExchange.getResponseHeaders().set("Content-Range", "bytes " + aFirst + "-" + aLast + "/" + aSize);
		}
		if (theHeadOnly) {
			theExchange.getResponseHeaders().set("Content-Length", String.valueOf(aSize));
			theExchange.sendResponseHeaders(200, -1);
			return;
		}
		theExchange.sendResponseHeaders(aPartial ? 206 : 200, aLength == 0 ? -1 : aLength);
		try (InputStream aIn = Files.newInputStream(theFile); OutputStream aOut = theExchange.getResponseBody()) {
			aIn.skipNBytes(aFirst);
			final byte[] aBuffer = new byte[64 * 1024];
			long aLeft = aLength;
			while (aLeft > 0) {
				final int aRead = aIn.read(aBuffer, 0, (int) Math.min(aBuffer.length, aLeft));
				if (aRead < 0) {
					break;
				}
				aOut.write(aBuffer, 0, aRead);
				aLeft -= aRead;
			}
		}
	}

	/**
	 * A part (PUT), the completion that joins the parts listed in order into the object (POST), or the abort (DELETE)
	 * of a multipart upload.
	 */
	private void upload(final HttpExchange theExchange, final String theMethod, final String theBucket, final String theKey,
	                    final Map<String, String> theQuery) throws IOException {
		final Path aUpload = mUploads.resolve(theQuery.get("uploadId").replaceAll("[^A-Za-z0-9-]", ""));
		if (!Files.isDirectory(aUpload)) {
			error(theExchange, 404, "NoSuchUpload", "The specified upload does not exist.");
			return;
		}
		switch (theMethod) {
			case "PUT": {
				final byte[] aBody = body(theExchange);
				// Any integer is taken as a part number here, while Amazon S3 allows only 1 to
				// 10000.
				final String aNumber = String.valueOf(Integer.parseInt(theQuery.get("partNumber")));
				Files.write(aUpload.resolve(aNumber), aBody);
				theExchange.getResponseHeaders().set("ETag", "\"" + md5(aBody) + "\"");
				empty(theExchange, 200);
				break;
			}
			case "POST": {
				// Only the part numbers are read from the completion body. The listed ETags,
				// ascending order and the 5 MiB minimum for all but the last part go unchecked,
				// where Amazon S3 rejects with InvalidPart, InvalidPartOrder or EntityTooSmall.
				final Matcher aParts = PART.matcher(new String(body(theExchange), StandardCharsets.UTF_8));
				final Path aFile = mRoot.resolve(theBucket).resolve(theKey);
				Files.createDirectories(aFile.getParent());
				final Path aJoined = Files.createTempFile(aUpload, "object", ".tmp");
				final ByteArrayOutputStream aDigests = new ByteArrayOutputStream();
				int aCount = 0;
				try (OutputStream aOut = Files.newOutputStream(aJoined)) {
					while (aParts.find()) {
						final byte[] aPart = Files.readAllBytes(aUpload.resolve(String.valueOf(Integer.parseInt(aParts.group(1)))));
						aOut.write(aPart);
						aDigests.write(digest(aPart));
						aCount++;
					}
				}
				Files.move(aJoined, aFile, StandardCopyOption.REPLACE_EXISTING);
				writeEtag(aFile, hex(digest(aDigests.toByteArray())) + "-" + aCount);
				delete(aUpload);
				xml(theExchange, 200, "<CompleteMultipartUploadResult><Location>/" + escape(theBucket) + "/" + escape(theKey) + "</Location><Bucket>"
				                      + escape(theBucket) + "</Bucket><Key>" + escape(theKey) + "</Key><ETag>&quot;" + etag(aFile)
				                      + "&quot;</ETag></CompleteMultipartUploadResult>");
				break;
			}
			case "DELETE":
				delete(aUpload);
				empty(theExchange, 204);
				break;
			default:
				error(theExchange, 405, "MethodNotAllowed", theMethod);
		}
	}

	/**
	 * The request body; a body sent in signed chunks (hex size, signature, data) is given without the chunk framing.
	 */
	private static byte[] body(final HttpExchange theExchange) throws IOException {
		final byte[] aRaw;
		try (InputStream aIn = theExchange.getRequestBody()) {
			aRaw = aIn.readAllBytes();
		}
		final String aSha = theExchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		final String aEncoding = theExchange.getRequestHeaders().getFirst("Content-Encoding");
		if ((aSha == null || !aSha.startsWith("STREAMING-")) && (aEncoding == null || !aEncoding.contains("aws-chunked"))) {
			return aRaw;
		}
		final ByteArrayOutputStream aData = new ByteArrayOutputStream();
		int aAt = 0;
		while (aAt < aRaw.length) {
			int aEnd = aAt;
			while (aEnd + 1 < aRaw.length && !(aRaw[aEnd] == '\r' && aRaw[aEnd + 1] == '\n')) {
				aEnd++;
			}
			final String aHeader = new String(aRaw, aAt, aEnd - aAt, StandardCharsets.US_ASCII);
			final int aSemicolon = aHeader.indexOf(';');
			final int aSize = Integer.parseInt((aSemicolon < 0 ? aHeader : aHeader.substring(0, aSemicolon)).trim(), 16);
			if (aSize == 0) {
				break;
			}
			aData.write(aRaw, aEnd + 2, aSize);
			aAt = aEnd + 2 + aSize + 2;
		}
		return aData.toByteArray();
	}

	private static Map<String, String> query(final String theRawQuery) {
		final Map<String, String> aQuery = new HashMap<>();
		if (theRawQuery != null) {
			for (String aPair : theRawQuery.split("&")) {
				final int aEq = aPair.indexOf('=');
				aQuery.put(URLDecoder.decode(aEq < 0 ? aPair : aPair.substring(0, aEq), StandardCharsets.UTF_8),
				           aEq < 0 ? "" : URLDecoder.decode(aPair.substring(aEq + 1), StandardCharsets.UTF_8));
			}
		}
		return aQuery;
	}

	private Path etagFile(final Path theFile) {
		return mUploads.resolve("etags").resolve(mRoot.relativize(theFile).toString().replace('/', '!') + ".etag");
	}

	private void writeEtag(final Path theFile, final String theEtag) throws IOException {
		Files.createDirectories(mUploads.resolve("etags"));
		Files.writeString(etagFile(theFile), theEtag);
	}

	private String etag(final Path theFile) throws IOException {
		final Path aEtag = etagFile(theFile);
		return Files.exists(aEtag) ? Files.readString(aEtag) : md5(Files.readAllBytes(theFile));
	}

	private static byte[] digest(final byte[] theBytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(theBytes);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(final byte[] theBytes) {
		return hex(digest(theBytes));
	}

	private static String hex(final byte[] theBytes) {
		final StringBuilder aHex = new StringBuilder();
		for (byte aByte : theBytes) {
			aHex.append(String.format("%02x", aByte));
		}
		return aHex.toString();
	}

	private static void delete(final Path theDir) throws IOException {
		try (Stream<Path> aWalk = Files.walk(theDir)) {
			aWalk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(thePath -> thePath.toFile().delete());
		}
	}

	private static String escape(final String theText) {
		return theText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void empty(final HttpExchange theExchange, final int theStatus) throws IOException {
		theExchange.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
		theExchange.sendResponseHeaders(theStatus, -1);
	}

	private static void xml(final HttpExchange theExchange, final int theStatus, final String theBody) throws IOException {
		final byte[] aBytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + theBody).getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().set("Content-Type", "application/xml");
		theExchange.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
		theExchange.sendResponseHeaders(theStatus, aBytes.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(aBytes);
		}
	}

	private static void error(final HttpExchange theExchange, final int theStatus, final String theCode, final String theMessage) throws IOException {
		if ("HEAD".equals(theExchange.getRequestMethod())) {
			empty(theExchange, theStatus);
			return;
		}
		xml(theExchange, theStatus, "<Error><Code>" + theCode + "</Code><Message>" + escape(theMessage) + "</Message><RequestId>"
		                            + UUID.randomUUID() + "</RequestId></Error>");
	}
}
