/*
 * Carries a Kerberos principal and the user name it maps to into Shiro. Shiro sees the mapped name
 * as the principal and null as the credentials, so a realm handling this token has no password to
 * compare and relies on the Kerberos check already done.
 */
package com.selrobex.drasator.security.krb5;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * The token of a user authenticated by Kerberos (SPNEGO/GSS): the Kerberos principal has been verified already, so
 * the token carries no credentials, only the principal and the Drasator user name it translates to.
 */
public class Krb5AuthenticationToken implements AuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final String mKrb5Principal;

	private final String mInternalName;

	/**
	 * @param theKrb5Principal the authenticated Kerberos principal, e.g. {@code alice/admin@EXAMPLE.COM}
	 * @param theInternalName  the name of the Drasator user the principal stands for
	 */
	public Krb5AuthenticationToken(final String theKrb5Principal, final String theInternalName) {
		mKrb5Principal = theKrb5Principal;
		mInternalName = theInternalName;
	}

	/**
	 * The Kerberos principal
	 */
	public String getKrb5Principal() {
		return mKrb5Principal;
	}

	/**
	 * The name of the Drasator user
	 */
	public String getInternalName() {
		return mInternalName;
	}

	@Override
	public Object getPrincipal() {
		// Returns the translated name, not the Kerberos principal, so user lookups use the
		// Drasator account.
		return mInternalName;
	}

	/**
	 * Kerberos tokens carry no credentials: the GSS handshake has verified them
	 */
	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public String toString() {
		// Shows both names; the token holds no secret that could leak here.
		return "Krb5AuthenticationToken{" + mKrb5Principal + " -> " + mInternalName + "}";
	}
}
