/*
 * Carries a non-Basic authorization header as a Shiro token. The scheme name serves as the
 * principal and the key as the credential, so a realm can pick out tokens by their scheme and then
 * validate the key.
 */
package com.selrobex.drasator.security;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A token sent in an HTTP authorization header under a scheme other than Basic, e.g. {@code Bearer <jwt>}. The
 * header (scheme) name selects the realm that handles it; the key is the credential.
 */
public class HeaderKeyToken implements AuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final String mHeaderName;

	private final String mKey;

	/**
	 * Neither argument is checked here. A null key reaches the realm as null credentials, and a
	 * null scheme as a null principal.
	 */
	public HeaderKeyToken(final String theHeaderName, final String theKey) {
		mHeaderName = theHeaderName;
		mKey = theKey;
	}

	/**
	 * The name of the scheme the key was sent with, e.g. {@code Bearer}
	 */
	public String getHeaderName() {
		return mHeaderName;
	}

	/**
	 * The user is known only once the key is validated, so the principal is the scheme name
	 */
	@Override
	public Object getPrincipal() {
		return mHeaderName;
	}

	/**
	 * The key itself
	 */
	@Override
	public Object getCredentials() {
		return mKey;
	}

	@Override
	public String toString() {
		// the key is a secret: never print it
		return "HeaderKeyToken{" + mHeaderName + "}";
	}
}
