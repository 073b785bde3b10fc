/*
 * Routes one request on a database's document store to an operation of Bites, after checking the
 * shape of the path and the user's permission. handle picks the operation from the number of
 * segments, the document name taken from the raw URI, and the HTTP method. Uploads, clears,
 * reindexing and deletes are given the open Connection, while size and get read through Bites
 * alone. Every request, reads included, opens a Connection that is closed once the answer is
 * written, and failures are thrown for the server to turn into a status.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.docs.Bites;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.ShiroUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import io.undertow.server.handlers.form.FormData;

/**
 * The document store of a database (<code>/{db}/docs</code>), as the documents client calls it: <code>POST</code> a
 * document (multipart <code>upload</code> named by its URL-encoded file name, <code>rdfExtractors</code>,
 * <code>textExtractors</code>, <code>keepAssertions</code>), <code>GET</code> and <code>DELETE</code>
 * <code>/{db}/docs/{name}</code>, <code>GET /{db}/docs/size</code>, <code>POST /{db}/docs/reindex</code> (the
 * extractors and flag as parameters) and <code>DELETE /{db}/docs</code>; reading needs the user's read permission on
 * the database, the others its write permission.
 */
final class DocsEndpoint {

	private final Kernel mKernel;

	private final DatabaseEndpoints mDatabases;

	DocsEndpoint(final Kernel theKernel, final DatabaseEndpoints theDatabases) {
		mKernel = theKernel;
		mDatabases = theDatabases;
	}

	void handle(final String theDb, final ServerRequest theRequest) throws Exception {
		// Segments are the database, docs and an optional name, so only three segments carry a
		// name; e.g. /mydb/docs/a%20b has size 3 and the name "a b", while /mydb/docs has size 2
		// and a null name.
		final String aName = theRequest.size() == 3 ? name(theRequest) : null;
		// Only two or three segments get through. Three segments always give a non-null name and
		// two give null. One or zero segments give a null name with a size other than 2, so they
		// are rejected.
		if (theRequest.size() > 3 || (aName == null) != (theRequest.size() == 2)) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
		// Only GET counts as a read, so POST, DELETE and any other method need write permission.
		// The permission is checked before the database is opened.
		final boolean aRead = theRequest.isGet();
		ShiroUtils.require(aRead ? ActionType.READ : ActionType.WRITE, CoreResourceType.DATABASE, theDb);

		// The connection stays open for the whole operation and is closed after the answer, even
		// when the operation throws.
		try (Connection aConn = mDatabases.open(theDb, null)) {
			final Database aDatabase = mKernel.getDatabase(theDb);
			// Bites is built anew for each request from the database name, the directory of that
			// name under the kernel home, and the database's option lookup.
			final Bites aDocs = new Bites(theDb, mKernel.getHome().toPath().resolve(theDb), aDatabase::getOption);
			// The extractors and keepAssertions are read on every request but used only by upload
			// and reindex. The flag is false unless its value parses as true.
			final String aRdf = theRequest.param("rdfExtractors");
			final String aText = theRequest.param("textExtractors");
			final boolean aKeep = theRequest.flag("keepAssertions");

			if (aName == null && theRequest.isPost()) {
				// form() is non-null only for a multipart body parsed by ServerRequest, so a
				// urlencoded or JSON POST ends here as a 400.
				final FormData.FormValue aUpload = theRequest.form() == null ? null : theRequest.form().getFirst("upload");
				if (aUpload == null || !aUpload.isFileItem()) {
					throw new IllegalArgumentException("A document is uploaded as the multipart part 'upload'");
				}
				// The part's file name is URL-decoded, so a client that sends my%20doc.pdf stores
				// the document as "my doc.pdf".
				final String aDocName = URLDecoder.decode(aUpload.getFileName(), StandardCharsets.UTF_8);
				final byte[] aContents;
				// The whole upload is read into memory before put is called.
				try (InputStream aIn = aUpload.getFileItem().getInputStream()) {
					aContents = aIn.readAllBytes();
				}
				theRequest.text(aDocs.put(aConn, aDocName, aContents, aRdf, aText, aKeep).toString());
			}
			else if (aName == null && theRequest.isDelete()) {
				aDocs.clear(aConn);
				theRequest.ok();
			}
			else if ("size".equals(aName) && aRead) {
				theRequest.text(String.valueOf(aDocs.size()));
			}
			else if ("reindex".equals(aName) && theRequest.isPost()) {
				aDocs.reindex(aConn, aRdf, aText, aKeep);
				theRequest.ok();
			}
			else if (aName != null && aRead) {
				// Both streams are closed when the copy ends, which also ends the answer. The
				// content type is always octet-stream, whatever the document is.
				try (InputStream aIn = aDocs.get(aName); OutputStream aOut = theRequest.output("application/octet-stream")) {
					aIn.transferTo(aOut);
				}
			}
			else if (aName != null && theRequest.isDelete()) {
				aDocs.delete(aConn, aName);
				theRequest.ok();
			}
			else {
				// Reached by PUT and other methods, and by POST on a name other than reindex.
				// IllegalArgumentException becomes a 400.
				throw new IllegalArgumentException(theRequest.method() + " is not an operation of the documents of " + theDb);
			}
		}
	}

	/**
	 * The document name of the path: the client form-encodes it, so it is read from the request's undecoded path.
	 */
	private static String name(final ServerRequest theRequest) {
		// getRequestURI keeps the percent-encoding, and URLDecoder also turns '+' into a space;
		// e.g. .../docs/my+doc%2B1 gives the name "my doc+1".
		final String aPath = theRequest.exchange().getRequestURI();
		return URLDecoder.decode(aPath.substring(aPath.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
	}
}
