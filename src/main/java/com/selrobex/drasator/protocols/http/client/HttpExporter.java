/*
 * Exports a database's data through the HTTP connection's client, either streamed to a caller's
 * output or written on the server. The base exporter drives the flow, and this class supplies the
 * remote context check and the two client calls.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.impl.AbstractExporter;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

public final class HttpExporter extends AbstractExporter implements Exporter {

	private final HttpConnection mConnection;

	protected HttpExporter(HttpConnection theConnection) {
		mConnection = theConnection;
	}

	@Override
	protected boolean hasContexts() {
		// True when the database has any named graph, even an empty one.
		return mConnection.ask("ask { graph ?g { } }").execute();
	}

	@Override
	protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfConfig) throws DrasatorException {
		// Passes the database namespaces, which are fetched through the admin connection.
		mConnection.getClient().export(theContexts, theFormat, mConnection.namespaces(), theOutput, theObfConfig);
	}

	@Override
	protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws DrasatorException {
		return mConnection.getClient().serverExport(theContexts, theFormat, theObfConfig);
	}
}
