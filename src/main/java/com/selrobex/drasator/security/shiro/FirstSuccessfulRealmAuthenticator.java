/*
 * Replaces Shiro's multi-realm step with a first-match policy. Realms are tried in the order of
 * the collection given to the constructor, and realms that don't support the token are skipped.
 * The first non-null AuthenticationInfo wins, so later realms are never consulted.
 */
package com.selrobex.drasator.security.shiro;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.realm.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates against the realms in their configured order and stops at the first one that accepts the token.
 * When none does, the error of the first realm that refused it is raised (e.g. a disabled account or a wrong
 * password), rather than a generic failure.
 */
public class FirstSuccessfulRealmAuthenticator extends ModularRealmAuthenticator {

	private static final Logger LOGGER = LoggerFactory.getLogger(FirstSuccessfulRealmAuthenticator.class);

	public FirstSuccessfulRealmAuthenticator(final Collection<Realm> theRealms) {
		setRealms(theRealms);
	}

	@Override
	protected AuthenticationInfo doMultiRealmAuthentication(final Collection<Realm> theRealms, final AuthenticationToken theToken) {
		// Only the first refusal is kept: if realms A and B both refuse, the caller sees A's
		// error, while B's is only logged.
		AuthenticationException aFirstError = null;
		for (Realm aRealm : theRealms) {
			if (!aRealm.supports(theToken)) {
				continue;
			}

			try {
				final AuthenticationInfo aInfo = aRealm.getAuthenticationInfo(theToken);
				// A null result is not a refusal; the loop simply moves on to the next realm.
				if (aInfo != null) {
					return aInfo;
				}
			}
			catch (AuthenticationException e) {
				LOGGER.debug("Realm {} refused the token", aRealm.getName(), e);
				if (aFirstError == null) {
					aFirstError = e;
				}
			}
		}

		if (aFirstError != null) {
			throw aFirstError;
		}
		// Reached when no realm supports the token, or when every realm that supports it returned
		// null.
		throw new UnknownAccountException("No realm accepts the token " + theToken.getClass().getSimpleName());
	}
}
