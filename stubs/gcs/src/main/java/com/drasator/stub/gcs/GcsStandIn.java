/*
 * Serves the Cloud Storage JSON API from files. handle routes each request by its path, each
 * object is the file bucket/name under mRoot, and metadata is worked out from the file's bytes on
 * each request. A resumable upload is staged as a file under .uploads, named by a random id.
 * mPending maps that id to its bucket and object until the final chunk moves the file into place.
 */
package com.drasator.stub.gcs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Google Cloud Storage (the object store of gs:// backup locations): an HTTP server on a loopback address
 * keeping each bucket as a directory and each object as a file under its root, answering the JSON API calls of the
 * storage client the backups make: list objects by prefix, get an object's metadata, download its media (whole or a
 * byte range), resumable uploads (start, chunks, final chunk), and the OAuth token endpoint a service account asks
 * (any signed assertion gets a token; nothing is checked).
 */
public final class GcsStandIn implements AutoCloseable {

	private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

	private final HttpServer mServer;

	private final Path mRoot;

	private final Path mUploads;

	private final Map<String, String[]> mPending = new HashMap<>();

	private GcsStandIn(final HttpServer theServer, final Path theRoot) throws IOException {
		mServer = theServer;
		mRoot = theRoot;
		mUploads = Files.createDirectories(theRoot.resolve(".uploads"));
	}

	/**
	 * Starts the stand-in on the given port of the loopback address (0: a free port), keeping the buckets under the
	 * given directory.
	 */
	public static GcsStandIn start(final int thePort, final Path theRoot) throws IOException {
		final HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		final GcsStandIn aStandIn = new GcsStandIn(aServer, Files.createDirectories(theRoot));
		aServer.createContext("/", aStandIn::handle);
		aServer.setExecutor(Executors.newCachedThreadPool());
		aServer.start();
		return aStandIn;
	}

	/**
	 * The URL of the server, e.g. http://127.0.0.1:4443
	 */
	public String url() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	public static void main(final String[] theArgs) throws IOException {
		final GcsStandIn aStandIn = start(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 0, Paths.get(theArgs.length > 1 ? theArgs[1] : "gcs-stand-in"));
		System.out.println("Google Cloud Storage stand-in on " + aStandIn.url());
	}

	private void handle(final HttpExchange theExchange) throws IOException {
		try {
			final URI aUri = theExchange.getRequestURI();
			final String aPath = aUri.getRawPath();
			final Map<String, String> aQuery = query(aUri.getRawQuery());
			final String aMethod = theExchange.getRequestMethod();
			final String[] aParts = aPath.split("/");

			if (aPath.endsWith("/token")) {
				theExchange.getRequestBody().readAllBytes();
				json(theExchange, 200, "{\"access_token\":\"stand-in\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
			}
			else if (aPath.startsWith("/upload/storage/v1/b/") && aParts.length >= 6) {
				// Query parameters other than name and upload_id, such as ifGenerationMatch, are
				// ignored here, whereas Cloud Storage refuses an upload whose precondition fails.
				upload(theExchange, aMethod, decode(aParts[5]), aQuery);
			}
			else if (aPath.startsWith("/storage/v1/b/") && aParts.length == 6 && "o".equals(aParts[5]) && "GET".equals(aMethod)) {
				// Every object under the prefix comes back in one page, since delimiter,
				// maxResults and pageToken are ignored, whereas Cloud Storage pages its listings
				// and groups them by delimiter.
				list(theExchange, decode(aParts[4]), aQuery.getOrDefault("prefix", ""));
			}
			else if ((aPath.startsWith("/storage/v1/b/") || aPath.startsWith("/download/storage/v1/b/")) && aParts.length >= 7) {
				final int aAt = aPath.startsWith("/download") ? 1 : 0;
				final String aBucket = decode(aParts[4 + aAt]);
				final String aName = decode(String.join("/", java.util.Arrays.copyOfRange(aParts, 6 + aAt, aParts.length)));
				object(theExchange, aMethod, aBucket, aName, "media".equals(aQuery.get("alt")));
			}
			else {
				error(theExchange, 404, "Not found: " + aMethod + " " + aPath);
			}
		}
		catch (RuntimeException | IOException e) {
			error(theExchange, 500, String.valueOf(e));
		}
		finally {
			theExchange.close();
		}
	}

	private Path file(final String theBucket, final String theName) {
		if (theBucket.isEmpty() || theBucket.startsWith(".") || theName.contains("..")) {
			throw new IllegalArgumentException("Invalid bucket or object name");
		}
		return mRoot.resolve(theBucket).resolve(theName);
	}

	private void list(final HttpExchange theExchange, final String theBucket, final String thePrefix) throws IOException {
		final Path aDir = mRoot.resolve(theBucket);
		if (!Files.isDirectory(aDir)) {
			error(theExchange, 404, "The bucket " + theBucket + " does not exist");
			return;
		}
		final TreeSet<String> aNames = new TreeSet<>();
		try (Stream<Path> aWalk = Files.walk(aDir)) {
			aWalk.filter(Files::isRegularFile).forEach(theFile -> aNames.add(aDir.relativize(theFile).toString().replace('\\', '/')));
		}
		final List<String> aItems = new ArrayList<>();
		for (String aName : aNames) {
			if (aName.startsWith(thePrefix)) {
				aItems.add(metadata(theBucket, aName, aDir.resolve(aName)));
			}
		}
		json(theExchange, 200, "{\"kind\":\"storage#objects\",\"items\":[" + String.join(",", aItems) + "]}");
	}

	private void object(final HttpExchange theExchange, final String theMethod, final String theBucket, final String theName, final boolean theMedia) throws IOException {
		final Path aFile = file(theBucket, theName);
		if ("DELETE".equals(theMethod)) {
			// A missing object still gives 204 here, where Cloud Storage answers 404.
			Files.deleteIfExists(aFile);
			theExchange.sendResponseHeaders(204, -1);
			return;
		}
		if (!Files.isRegularFile(aFile)) {
			error(theExchange, 404, "No such object: " + theBucket + "/" + theName);
			return;
		}
		if (!theMedia) {
			json(theExchange, 200, metadata(theBucket, theName, aFile));
			return;
		}
		final long aSize = Files.size(aFile);
		long aFirst = 0;
		long aLast = aSize - 1;
		final String aRange = theExchange.getRequestHeaders().getFirst("Range");
		final Matcher aMatcher = aRange == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(aRange);
		final boolean aPartial = aMatcher != null && aMatcher.matches();
		if (aPartial) {
			aFirst = Long.parseLong(aMatcher.group(1));
			if (!aMatcher.group(2).isEmpty()) {
				aLast = Math.min(aLast, Long.parseLong(aMatcher.group(2)));
			}
		}
		// A range that starts past the end gives an empty 206 here rather than the 416 Cloud
		// Storage sends. A suffix range such as bytes=-N does not match the pattern, so it gets
		// the whole object with 200.
		final long aLength = Math.max(0, aLast - aFirst + 1);
		final byte[] aBytes = Files.readAllBytes(aFile);
		theExchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// Generation is always 1, where Cloud Storage gives each new write a new generation.
		theExchange.getResponseHeaders().set("x-goog-generation", "1");
		theExchange.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(aSize));
		theExchange.getResponseHeaders().set("x-goog-hash", "crc32c=" + crc32c(aBytes) + ",md5=" + md5(aBytes));
		if (aPartial) {
			theExchange.getResponseHeaders().set("Content-Range", "bytes " + aFirst + "-" + aLast + "/" + aSize);
		}
		theExchange.sendResponseHeaders(aPartial ? 206 : 200, aLength == 0 ? -1 : aLength);
		if (aLength > 0) {
			try (OutputStream aOut = theExchange.getResponseBody()) {
				aOut.write(aBytes, (int) aFirst, (int) aLength);
			}
		}
	}

	/**
	 * A resumable upload: the start (POST, the object's metadata), then chunks (PUT with Content-Range) until the one
	 * giving the total size, which stores the object.
	 */
	private void upload(final HttpExchange theExchange, final String theMethod, final String theBucket, final Map<String, String> theQuery) throws IOException {
		if ("POST".equals(theMethod)) {
			final String aBody = new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final Matcher aName = NAME.matcher(aBody);
			final String aObject = aName.find() ? aName.group(1).replace("\\/", "/").replace("\\\"", "\"") : theQuery.get("name");
			if (aObject == null) {
				error(theExchange, 400, "No object name");
				return;
			}
			final String aId = UUID.randomUUID().toString();
			synchronized (mPending) {
				mPending.put(aId, new String[] { theBucket, aObject });
			}
			Files.write(mUploads.resolve(aId), new byte[0]);
			theExchange.getResponseHeaders().set("Location", url() + "/upload/storage/v1/b/" + URLEncoder.encode(theBucket, StandardCharsets.UTF_8)
			                                                  + "/o?uploadType=resumable&upload_id=" + aId);
			theExchange.sendResponseHeaders(200, -1);
			return;
		}
		final String aId = String.valueOf(theQuery.get("upload_id")).replaceAll("[^A-Za-z0-9-]", "");
		final String[] aTarget;
		synchronized (mPending) {
			aTarget = mPending.get(aId);
		}
		if (aTarget == null) {
			error(theExchange, 404, "No such upload");
			return;
		}
		final byte[] aChunk = theExchange.getRequestBody().readAllBytes();
		final Path aData = mUploads.resolve(aId);
		final String aContentRange = theExchange.getRequestHeaders().getFirst("Content-Range");
		final Matcher aRange = aContentRange == null ? null : RANGE.matcher(aContentRange.trim());
		if (aRange != null && aRange.matches() && aRange.group(2) != null) {
			final long aStart = Long.parseLong(aRange.group(2));
			final byte[] aHave = Files.readAllBytes(aData);
			if (aStart < aHave.length) {
				final byte[] aKept = java.util.Arrays.copyOf(aHave, (int) aStart);
				Files.write(aData, aKept);
			}
			Files.write(aData, aChunk, StandardOpenOption.APPEND);
		}
		else if (aRange == null) {
			Files.write(aData, aChunk, StandardOpenOption.APPEND);
		}
		final long aHave = Files.size(aData);
		final boolean aFinal = aRange == null || !"*".equals(aRange.group(4));
		if (!aFinal) {
			if (aHave > 0) {
				theExchange.getResponseHeaders().set("Range", "bytes=0-" + (aHave - 1));
			}
			theExchange.sendResponseHeaders(308, -1);
			return;
		}
		final Path aFile = file(aTarget[0], aTarget[1]);
		Files.createDirectories(aFile.getParent());
		Files.move(aData, aFile, StandardCopyOption.REPLACE_EXISTING);
		synchronized (mPending) {
			mPending.remove(aId);
		}
		json(theExchange, 200, metadata(aTarget[0], aTarget[1], aFile));
	}

	private static String metadata(final String theBucket, final String theName, final Path theFile) throws IOException {
		final byte[] aBytes = Files.readAllBytes(theFile);
		final String aTime = Instant.ofEpochMilli(Files.getLastModifiedTime(theFile).toMillis()).toString();
		// contentType is always application/octet-stream here, whatever the upload's metadata
		// said.
		return "{\"kind\":\"storage#object\",\"id\":\"" + escape(theBucket + "/" + theName + "/1") + "\",\"name\":\"" + escape(theName)
		       + "\",\"bucket\":\"" + escape(theBucket) + "\",\"generation\":\"1\",\"metageneration\":\"1\",\"contentType\":\"application/octet-stream\""
		       + ",\"storageClass\":\"STANDARD\",\"size\":\"" + aBytes.length + "\",\"md5Hash\":\"" + md5(aBytes) + "\",\"crc32c\":\"" + crc32c(aBytes)
		       + "\",\"timeCreated\":\"" + aTime + "\",\"updated\":\"" + aTime + "\"}";
	}

	private static String md5(final byte[] theBytes) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(theBytes));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String crc32c(final byte[] theBytes) {
		final CRC32C aCrc = new CRC32C();
		aCrc.update(theBytes);
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) aCrc.getValue()).array());
	}

	private static String decode(final String theText) {
		return URLDecoder.decode(theText, StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(final String theRawQuery) {
		final Map<String, String> aQuery = new HashMap<>();
		if (theRawQuery != null) {
			for (String aPair : theRawQuery.split("&")) {
				final int aEq = aPair.indexOf('=');
				aQuery.put(decode(aEq < 0 ? aPair : aPair.substring(0, aEq)), aEq < 0 ? "" : decode(aPair.substring(aEq + 1)));
			}
		}
		return aQuery;
	}

	private static String escape(final String theText) {
		return theText.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void json(final HttpExchange theExchange, final int theStatus, final String theBody) throws IOException {
		final byte[] aBytes = theBody.getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		theExchange.sendResponseHeaders(theStatus, aBytes.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(aBytes);
		}
	}

	private static void error(final HttpExchange theExchange, final int theStatus, final String theMessage) throws IOException {
		json(theExchange, theStatus, "{\"error\":{\"code\":" + theStatus + ",\"message\":\"" + escape(theMessage) + "\",\"errors\":[{\"message\":\""
		                             + escape(theMessage) + "\",\"reason\":\"" + (theStatus == 404 ? "notFound" : "error") + "\"}]}}");
	}
}
