/*
 * The constructor logs in once from the keytab and keeps the resulting Subject. Each accept call
 * runs a new GSS acceptor as that Subject, so the stored service keys are found, then maps the
 * client principal to a user name. The Subject and translation never change after construction,
 * and each call builds and disposes its own context.
 */
package com.selrobex.drasator.security.krb5;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.security.DrasatorAuthenticationException;

import com.sun.security.auth.module.Krb5LoginModule;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's side of a SPNEGO (HTTP <code>Negotiate</code>) login: accepts the client's GSS token with the
 * service keys of the server's keytab (every principal in it, e.g. <code>HTTP/host@REALM</code>) and gives the
 * {@link Krb5AuthenticationToken} of the client principal, whose Drasator user name is the principal without its
 * realm, translated by the <code>regex:replacement</code> of the server's <code>krb5.user.translation.regex</code>
 * (e.g. <code>/:-</code> makes <code>alice/admin@EXAMPLE.COM</code> the user <code>alice-admin</code>).
 */
public final class SpnegoAuthenticator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpnegoAuthenticator.class);

	private final Subject mSubject;

	private final String mTranslation;

	/**
	 * Logs the service in from the keytab (no ticket is asked of the KDC: the keys only accept).
	 *
	 * @throws LoginException if the keytab cannot be read
	 */
	public SpnegoAuthenticator(final File theKeytab, final String theTranslation, final boolean theDebug) throws LoginException {
		// A null translation becomes empty, which translate treats as no rewrite.
		mTranslation = theTranslation == null ? "" : theTranslation;

		final Map<String, String> aOptions = new HashMap<>();
		// useKeyTab and storeKey put the service keys into the Subject for accepting. isInitiator
		// false stops the login from requesting a ticket. principal "*" takes every entry in the
		// keytab.
		aOptions.put("useKeyTab", "true");
		aOptions.put("storeKey", "true");
		aOptions.put("doNotPrompt", "true");
		aOptions.put("isInitiator", "false");
		aOptions.put("keyTab", theKeytab.getAbsolutePath());
		aOptions.put("principal", "*");
		aOptions.put("debug", String.valueOf(theDebug));

		// An in-code configuration is used instead of a JAAS file; it returns the same single
		// required Krb5LoginModule entry for whatever name is asked.
		final Configuration aConfig = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(final String theName) {
				return new AppConfigurationEntry[] {
					new AppConfigurationEntry(Krb5LoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, aOptions)
				};
			}
		};

		final LoginContext aContext = new LoginContext(SpnegoAuthenticator.class.getName(), new Subject(), null, aConfig);
		// If the keytab cannot be used, the failure surfaces here as LoginException, so
		// construction fails instead of every later accept.
		aContext.login();
		mSubject = aContext.getSubject();
	}

	/**
	 * Accepts the client's token (the value of its <code>Authorization: Negotiate</code> header, decoded).
	 *
	 * @throws DrasatorAuthenticationException if the token is not accepted
	 */
	public Krb5AuthenticationToken accept(final byte[] theToken) {
		final String aPrincipal;
		try {
			// Runs as the keytab Subject so that GSS can find the stored keys when it creates the
			// acceptor credential.
			aPrincipal = Subject.doAs(mSubject, (PrivilegedExceptionAction<String>) () -> {
				final GSSManager aManager = GSSManager.getInstance();
				final Oid[] aMechs = { new Oid(ConnectionCredentials.GSS_SPNEGO_MECH_OID), new Oid(ConnectionCredentials.GSS_KRB5_MECH_OID) };
				// A null name with ACCEPT_ONLY makes one credential that accepts for any service
				// principal held in the Subject, under either the SPNEGO or the plain Kerberos
				// mechanism.
				final GSSCredential aCredential = aManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, aMechs, GSSCredential.ACCEPT_ONLY);
				final GSSContext aContext = aManager.createContext(aCredential);
				try {
					// The handshake must finish in one call. A context still wanting another round
					// trip is rejected as a defective token, and any reply token is dropped.
					aContext.acceptSecContext(theToken, 0, theToken.length);
					if (!aContext.isEstablished()) {
						throw new GSSException(GSSException.DEFECTIVE_TOKEN);
					}
					return aContext.getSrcName().toString();
				}
				finally {
					// Disposed in finally so the context's resources are released whether
					// acceptance succeeds or throws.
					aContext.dispose();
				}
			});
		}
		catch (Exception e) {
			// Every failure, including one thrown inside doAs, becomes a
			// DrasatorAuthenticationException; the full stack trace goes only to the debug log.
			LOGGER.debug("The Kerberos token was not accepted", e);
			throw new DrasatorAuthenticationException("The Kerberos token was not accepted: " + e.getCause());
		}

		return new Krb5AuthenticationToken(aPrincipal, translate(aPrincipal));
	}

	private String translate(final String thePrincipal) {
		// The realm follows the last '@', so an '@' earlier in the name is kept. A principal
		// without '@' is used whole.
		final int aAt = thePrincipal.lastIndexOf('@');
		final String aName = aAt < 0 ? thePrincipal : thePrincipal.substring(0, aAt);
		final int aColon = mTranslation.indexOf(':');
		// indexOf gives -1 when there is no colon and 0 when the pattern part is empty, so both ""
		// and ":x" leave the name unchanged.
		if (aColon <= 0) {
			return aName;
		}
		// Only the first colon splits, so the replacement may itself contain colons. The pattern
		// is a regex and the replacement may use $ group references. For "/:-" the colon sits at
		// index 1, giving pattern "/" and replacement "-".
		return aName.replaceAll(mTranslation.substring(0, aColon), mTranslation.substring(aColon + 1));
	}
}
