/*
 * Builds the token security manager as a decorator. The server passes the manager made for an
 * earlier realm to create(delegate), and the result wraps it together with the shared
 * SecurityResourceFactory. It is selected under the same name as ApiTokenRealm.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Creates the {@link TokenSystemSecurityManager}, which adds the roles and permissions carried by API tokens to the
 * security manager built before it.
 */
public final class TokenSystemSecurityManagerFactory implements SystemSecurityManagerFactory {

	private final SecurityResourceFactory mResourceFactory;

	@Inject
	public TokenSystemSecurityManagerFactory(final SecurityResourceFactory theResourceFactory) {
		mResourceFactory = theResourceFactory;
	}

	@Override
	public String getName() {
		return ApiTokenRealm.NAME;
	}

	/**
	 * The token security manager only decorates another one, so it cannot be created alone.
	 */
	@Override
	public SystemSecurityManager create() throws DrasatorSecurityException {
		// This routes to create(null), so this path always ends in the DrasatorSecurityException
		// below.
		return create(null);
	}

	@Override
	public SystemSecurityManager create(final SystemSecurityManager theDelegate) throws DrasatorSecurityException {
		// This null check is the only guard: any non-null manager is accepted as the delegate.
		if (theDelegate == null) {
			throw new DrasatorSecurityException("The token SystemSecurityManager needs the security manager of another realm to delegate to");
		}
		return new TokenSystemSecurityManager(theDelegate, mResourceFactory);
	}
}
