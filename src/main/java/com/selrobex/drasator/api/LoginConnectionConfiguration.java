/*
 * Collects login settings as options in one Options object, which each credentials method fills so
 * that a user name and password are present whichever way of logging in is chosen. Subclasses
 * build on the same options and create the connection in connect.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

import java.util.function.Supplier;

/**
 * The login part of a connection configuration: who connects and with which credentials (a user name and password,
 * an API token, or credentials such as Kerberos ones).
 *
 * @param <T> the type of connection created
 */
public abstract class LoginConnectionConfiguration<T> {

	/**
	 * The user name; the token and supplier methods set it to empty when it is absent.
	 */
	public static final Option<String> USERNAME = Option.create("username");

	/**
	 * The password, or the API token when {@link #IS_TOKEN} is set
	 */
	public static final Option<String> PASSWORD = Option.create("password");

	/**
	 * Whether {@link #PASSWORD} holds an API token, sent as a bearer token rather than by Basic authentication
	 */
	public static final Option<Boolean> IS_TOKEN = Option.create("is_token", false);

	/**
	 * Credentials given as an object; setting them through credentials also fills USERNAME and
	 * PASSWORD from them.
	 */
	public static final Option<ConnectionCredentials> CREDENTIALS = Option.create("credentials");

	/**
	 * Supplies the credentials each time a connection is made; it takes precedence over the other credentials
	 */
	public static final Option<Supplier<ConnectionCredentials>> CREDENTIALS_SUPPLIER = Option.create("credentials_supplier");

	/**
	 * Whether Kerberos (SPNEGO) may canonicalise the server's host name by a reverse DNS lookup
	 */
	public static final Option<Boolean> KRB5_REVERSE_DNS = Option.create("krb5_reverse_dns", false);

	/**
	 * The options of this configuration
	 */
	protected final Options mOptions;

	protected LoginConnectionConfiguration() {
		this(Options.create());
	}

	/**
	 * The given options are used as they are, not copied, so later changes to them show here.
	 */
	protected LoginConnectionConfiguration(final Options theOptions) {
		mOptions = theOptions;
	}

	/**
	 * Set the value of an option
	 */
	public <V> LoginConnectionConfiguration<T> set(final Option<V> theOption, final V theValue) {
		// The value is stored in the shared options, and the configuration returns itself for
		// chaining.
		mOptions.set(theOption, theValue);
		return this;
	}

	/**
	 * Log in with a user name and password (an API token as the password if {@link #IS_TOKEN} is set)
	 */
	public LoginConnectionConfiguration<T> credentials(final String theUsername, final String thePassword) {
		// IS_TOKEN is left as it was, so the password counts as a token if IS_TOKEN was set
		// before.
		mOptions.set(USERNAME, theUsername);
		mOptions.set(PASSWORD, thePassword);
		return this;
	}

	/**
	 * Log in with an API token
	 */
	public LoginConnectionConfiguration<T> credentials(final String theAPIToken) {
		mOptions.set(PASSWORD, theAPIToken);
		mOptions.set(IS_TOKEN, true);
		// the token names its user; the HTTP client's credentials still need a user name
		if (!mOptions.contains(USERNAME)) {
			// A user name set earlier is kept.
			mOptions.set(USERNAME, "");
		}
		return this;
	}

	/**
	 * Log in with the given credentials
	 */
	public LoginConnectionConfiguration<T> credentials(final ConnectionCredentials theConnectionCredentials) {
		mOptions.set(CREDENTIALS, theConnectionCredentials);
		// the HTTP client makes its first context from a user name and password before it takes the credentials
		// (Kerberos credentials have no password)
		mOptions.set(USERNAME, theConnectionCredentials.getSubject());
		// A null password becomes an empty string, and the subject always replaces any earlier
		// user name.
		mOptions.set(PASSWORD, theConnectionCredentials.getPassword() == null ? "" : String.valueOf(theConnectionCredentials.getPassword()));
		return this;
	}

	/**
	 * Log in with the credentials the supplier gives when a connection is made
	 */
	public LoginConnectionConfiguration<T> credentialSupplier(final Supplier<ConnectionCredentials> theSupplier) {
		mOptions.set(CREDENTIALS_SUPPLIER, theSupplier);
		// as above, the HTTP client's first context needs a user name and password
		if (!mOptions.contains(USERNAME)) {
			mOptions.set(USERNAME, "");
		}
		if (!mOptions.contains(PASSWORD)) {
			mOptions.set(PASSWORD, "");
		}
		return this;
	}

	/**
	 * Create the connection this configuration describes
	 */
	public abstract T connect() throws DrasatorException;
}
