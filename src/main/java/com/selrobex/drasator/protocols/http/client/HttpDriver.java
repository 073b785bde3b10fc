/*
 * Opens regular and admin connections to a server from http or https URLs. connect checks the URL
 * and fills in port 5820 when none is given. It then takes credentials from a supplier, a
 * credentials object, or plain username and password, in that order, and hands off to
 * HttpConnection.create. connectAdmin does the same credential lookup but builds an admin client
 * against the server's /admin path. View sets injected at construction are attached to the
 * connections created.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.server.DrasatorConnectionException;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.http.auth.Credentials;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;

public final class HttpDriver implements Driver {

	private final Views<Connection> mConnectionViews;
	private final Views<AdminConnection> mAdminConnectionViews;

	@Inject
	public HttpDriver(OptionalConstructorParam<Set<ConnectionView>> theConnectionViews,
	                  OptionalConstructorParam<Set<AdminConnectionView>> theAdminConnectionViews) {

		// Either view set may be absent from injection; an empty set is used in that case.
		mConnectionViews = Views.of(theConnectionViews.or(Collections.<ConnectionView>emptySet()));
		mAdminConnectionViews = Views.of(theAdminConnectionViews.or(Collections.<AdminConnectionView>emptySet()));
	}


	@Override
	public Connection connect(final String theURL, final Options theOptions) throws DrasatorException {
		if (acceptsURL(theURL)) {
			try {
				URI aURI = new URI(theURL);
				if (aURI.getHost() == null) {
					throw new DrasatorException(theURL + " is an invalid connection string.");
				}
				int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
				aURI = new URI(aURI.getScheme(), aURI.getUserInfo(), aURI.getHost(), aPort, aURI.getPath(), aURI.getQuery(), aURI.getFragment());
				ConnectionCredentials aCreds = null;
				// A supplier takes precedence and is called once per connect; the CREDENTIALS
				// option is read only when no supplier is set.
				Supplier<ConnectionCredentials> aCredSupplier = theOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);
				if (aCredSupplier != null) {
					aCreds = aCredSupplier.get();
				}
				else {
					aCreds = theOptions.get(ConnectionConfiguration.CREDENTIALS);
				}

				// Without any credentials object, the USERNAME and PASSWORD options are used.
				if (aCreds == null) {
					final String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
					final String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);

					return HttpConnection.create(mConnectionViews, aURI, aUsername, aPasswd, theOptions);
				}
				else {
					final Credentials aCredentials = aCreds.getHttpCredentials();
					return HttpConnection.create(mConnectionViews, aURI, aCredentials, theOptions);
				}
			} catch (Exception e) {
				// A DrasatorException is rethrown as is. Other exceptions are rethrown as a
				// DrasatorException carrying their message.
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException(e.getMessage());
			}
		}

		// Reached only for URLs that start with neither http: nor https:.
		throw new DrasatorException("The HTTP driver does not accept URLs of the provided form");
	}

	@Override
	public AdminConnection connectAdmin(final String theURL, final Options theOptions) throws DrasatorException {
		try {
			URI aURI = new URI(theURL);
			if (aURI.getHost() == null) {
				throw new DrasatorException(theURL + " is an invalid connection string.");
			}
			// The admin URL keeps scheme, host and port but drops any path, query or user info and
			// uses /admin as the path.
			int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;

			ConnectionCredentials aCreds = null;
			Supplier<ConnectionCredentials> aCredSupplier = theOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);
			if (aCredSupplier != null) {
				aCreds = aCredSupplier.get();
			}
			else {
				aCreds = theOptions.get(ConnectionConfiguration.CREDENTIALS);
			}

			HttpAdminClientImpl aClient;

			if (aCreds != null) {
				aClient = new HttpAdminClientImpl(new URL(aURI.getScheme(), aURI.getHost(), aPort, "/admin"), theOptions, aCreds.getHttpCredentials());
			}
			else {
				aClient = new HttpAdminClientImpl(new URL(aURI.getScheme(), aURI.getHost(), aPort, "/admin"), theOptions);
			}

			// The admin client connects before the connection object is built, so an unreachable
			// server raises the error here.
			aClient.connect();

			return new AdminConnectionImpl(theURL, aClient, mAdminConnectionViews, theOptions);
		}
		catch (Exception e) {
			// Refused connections become a DrasatorConnectionException naming the URL without its
			// trailing slash. DrasatorExceptions and unchecked exceptions pass through as they
			// are, and anything else is wrapped.
			if (e.getMessage() != null && e.getMessage().equals("Connection refused")) {
				throw new DrasatorConnectionException("Connection refused: " + Strings2.withoutTrailingSlash(theURL), e);
			}
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean acceptsURL(final String theURL) {
		// Case-sensitive prefix test, so "HTTP:" is not accepted.
		return theURL.startsWith("http:") || theURL.startsWith("https:");
	}
}
