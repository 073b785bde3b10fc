/*
 * Carries document store operations to an HTTP server by wrapping an HttpConnection and sending
 * requests under the client's "docs" path. Writes go out as multipart or query-parameter POSTs,
 * removals as DELETE and reads as GET. Every method except getDocument consumes its response in a
 * finally block, while getDocument hands back the live body stream. Failures surface as
 * DrasatorException, mostly through Client.toDrasatorException.
 */
package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.docs.Docs;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * <p>
 * HTTP implementation of the {@link BitesConnection connection} to the documents store.
 * </p>
 *
 */
public class HttpBitesConnection extends DelegatingConnection implements BitesConnection {

	/**
	 *  Constructor.
	 *  @param theHttpConnection The wrapped connection.
	 */
	public HttpBitesConnection(HttpConnection theHttpConnection) {
		super(theHttpConnection);
	}

	/**
	 * The cast holds because the only constructor accepts an HttpConnection and passes it to the
	 * delegate.
	 */
	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Joins the names with commas in iteration order; for example, ["a", "b"] gives "a,b" and an
	 * empty iterable gives an empty string.
	 */
	private static String extractorListToCsv(Iterable<String> theExtractorNames) {
		return Streams.stream(theExtractorNames).collect(Collectors.joining(","));
	}

	@Override
	public IRI putDocument(String theDocName, InputStream theDocContents, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions) {
		HttpResponse aResp = null;
		try {
			// The returned IRI is built locally from the connection name and the document name. It
			// is not read from the server's reply.
			IRI aDocIri = Values.iri(Docs.docIriString(name(), theDocName));
			HttpPost aPost = new HttpPost(getConnection().getClient().url("docs"));

			// put document as a octet stream content and any extractor lists as text entities
			MultipartEntityBuilder aEntityBuilder = MultipartEntityBuilder.create().addBinaryBody("upload", theDocContents, ContentType.APPLICATION_OCTET_STREAM, URLEncoder.encode(theDocName, "UTF-8"));
			// A null list leaves this part out entirely. An empty list still sends the part, with
			// an empty value.
			if (null != theRDFExtractorNames) {
				aEntityBuilder.addTextBody("rdfExtractors", extractorListToCsv(theRDFExtractorNames));
			}
			if (null != theTextExtractorNames) {
				aEntityBuilder.addTextBody("textExtractors", extractorListToCsv(theTextExtractorNames));
			}
			// keepAssertions is always sent, as "true" or "false".
			aEntityBuilder.addTextBody("keepAssertions", Boolean.toString(theKeepAssertions));
			HttpEntity aEntity = aEntityBuilder.build();
			aPost.setEntity(aEntity);
			aResp = getConnection().getClient().execute(aPost);
			return aDocIri;
		}
		catch (Exception ex) {
			// Every failure, including an encoding error, leaves this method as a
			// DrasatorException.
			throw Client.toDrasatorException(ex);
		}
		finally {
			if (null != aResp) {
				// This runs only when a response arrived; if execute threw, there is nothing to
				// consume.
				ApacheHttp.HttpResponses.consumeQuietly(aResp);
			}
		}
	}

	@Override
	public IRI putDocument(String theDocName, InputStream theDocContents) {
		return putDocument(theDocName, theDocContents, null, null);
	}

	@Override
	public IRI putDocument(Path file) {
		try {
			// Only the last path element becomes the document name, so files with the same name in
			// different directories map to the same document IRI.
			return putDocument(file.getFileName().toString(), Files.newInputStream(file));
		} catch (IOException ex) {
			throw Client.toDrasatorException(ex);
		}
	}

	@Override
	public InputStream getDocument(String theDocName) {
		try {
			// The name is form-encoded into a single path segment, so a slash in it cannot split
			// the path and a space becomes '+'.
			HttpGet aGet = new HttpGet(getConnection().getClient().url("docs/" + URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name())));
			HttpResponse aResp = getConnection().getClient().execute(aGet);
			// The live response stream is returned unconsumed, so the caller owns it and must
			// close it. Errors here are wrapped directly in DrasatorException.
			return aResp.getEntity().getContent();
		}
		catch (Exception ex) {
			throw new DrasatorException(ex);
		}
	}

	@Override
	public void deleteDocument(String theDocName) {
		HttpResponse aResp = null;
		try {
			// Uses the same encoded path segment as getDocument, so a given name deletes exactly
			// what it would fetch.
			HttpDelete aDelete = new HttpDelete(getConnection().getClient().url("docs/" + URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name())));
			aResp = getConnection().getClient().execute(aDelete);
		}
		catch (Exception ex) {
			throw Client.toDrasatorException(ex);
		}
		finally {
			if (null != aResp) {
				ApacheHttp.HttpResponses.consumeQuietly(aResp);
			}
		}
	}

	@Override
	public long documentCount() {
		// The request is built outside the try, so a failure here is not converted by
		// Client.toDrasatorException.
		HttpGet aGet = new HttpGet(getConnection().getClient().url("docs/size"));
		HttpResponse aResp = null;
		try {
			aResp = getConnection().getClient().execute(aGet);
			// The response body is read as a single number, the count of stored documents.
			return ApacheHttp.Entities.toLong(aResp.getEntity());
		}
		catch (Exception ex) {
			throw Client.toDrasatorException(ex);
		}
		finally {
			if (null != aResp) {
				ApacheHttp.HttpResponses.consumeQuietly(aResp);
			}
		}
	}

	@Override
	public void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions) {
		HttpResponse aResp = null;
		try {
			// Unlike putDocument, the options travel as query parameters and the POST has no body.
			// Null lists are left out in the same way.
			URIBuilder aBuilder = new URIBuilder(getConnection().getClient().url("docs/reindex"));
			if (null != theRDFExtractorNames) {
				aBuilder.addParameter("rdfExtractors", extractorListToCsv(theRDFExtractorNames));
			}
			if (null != theTextExtractorNames) {
				aBuilder.addParameter("textExtractors", extractorListToCsv(theTextExtractorNames));
			}
			aBuilder.addParameter("keepAssertions", Boolean.toString(theKeepAssertions));
			HttpPost aPost = new HttpPost(aBuilder.build());
			aResp = getConnection().getClient().execute(aPost);
		}
		catch (Exception ex) {
			throw Client.toDrasatorException(ex);
		}
		finally {
			if (null != aResp) {
				ApacheHttp.HttpResponses.consumeQuietly(aResp);
			}
		}
	}

	@Override
	public void clear() {
		// Sends DELETE to the whole docs collection, the same base path that putDocument posts to.
		HttpDelete aDelete = new HttpDelete(getConnection().getClient().url("docs"));
		HttpResponse aResp = null;
		try {
			aResp = getConnection().getClient().execute(aDelete);
		}
		catch (Exception ex) {
			throw Client.toDrasatorException(ex);
		}
		finally {
			if (null != aResp) {
				ApacheHttp.HttpResponses.consumeQuietly(aResp);
			}
		}
	}
}
