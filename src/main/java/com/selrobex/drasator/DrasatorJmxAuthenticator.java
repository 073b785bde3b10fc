/*
 * Checks JMX credentials by treating them as a username and password string array, logging in to
 * the Kernel from the caller's RMI client host and then logging straight out. A successful check
 * yields a Subject whose only principal is a JMXPrincipal for the username; any failure is logged
 * and raised as a SecurityException.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.DrasatorAuthenticationException;

import java.rmi.server.RemoteServer;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports authentication against Drasator.
 */
final class DrasatorJmxAuthenticator implements JMXAuthenticator {

	private static Logger LOGGER = LoggerFactory.getLogger(DrasatorJmxAuthenticator.class);

	private final Kernel mKernel;

	public DrasatorJmxAuthenticator(final Kernel theKernel) {
		mKernel = theKernel;
	}

	@Override
	public Subject authenticate(final Object theCredentials) {
		// A null credentials object or an array with fewer than two entries is rejected before any
		// element is read; entries after the second are ignored.
		if (theCredentials == null || ((String[]) theCredentials).length < 2) {
			DrasatorAuthenticationException e = new DrasatorAuthenticationException("No credentials were provided for watchdog access.");
			LOGGER.error("Authentication error.", e);
			throw new SecurityException(e);
		}
		String[] aCredentials = (String[]) theCredentials;
		String aUsername = aCredentials[0];
		String aPasswd = aCredentials[1];
		try {
			// The login only serves as a credential check, so it is followed at once by logout.
			String aRemoteAddr = RemoteServer.getClientHost();
			mKernel.login(aRemoteAddr, aUsername, aPasswd.toCharArray());
			mKernel.logout();
		} catch (Exception e) {
			LOGGER.error("Authentication error.", e);
			throw new SecurityException("Invalid Credentials.", e);
		}
		// The Subject is left writable (false), and its public and private credential sets are
		// empty.
		return new Subject(false, Collections.singleton(new JMXPrincipal(aUsername)), Collections.EMPTY_SET, Collections.EMPTY_SET);
	}
}
