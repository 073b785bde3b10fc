/*
 * Holds the credentials for remote SPARQL service calls: a password file, a user name and
 * password, and an optional regular expression for the endpoints the user's own credentials may go
 * to. The fields are final. The expression is compiled once, in the constructor, and allowed tests
 * each endpoint IRI against it. withAllowedHosts builds a new instance with the other fields
 * carried over, and leaves this one as it is.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.security.PasswordFile;

import java.util.regex.Pattern;

/**
 * The credentials used to query a SPARQL endpoint: those of a password file, or those of the user of the query, which
 * are passed on only to the endpoints matching the regular expression of the allowed hosts.
 */
public final class SparqlServiceCredentials {

	private final PasswordFile mPwdFile;

	private final String mUserName;

	private final String mPassword;

	/**
	 * The endpoints the user's credentials may be passed to, or null if not specified (they are not passed).
	 */
	private final String mAllowedHosts;

	private final Pattern mAllowedHostsPattern;

	public SparqlServiceCredentials(final PasswordFile thePwdFile, final String theUserName, final String thePassword) {
		this(thePwdFile, theUserName, thePassword, null);
	}

	public SparqlServiceCredentials(final PasswordFile thePwdFile, final String theUserName, final String thePassword, final String theAllowedHosts) {
		mPwdFile = thePwdFile;
		mUserName = theUserName;
		mPassword = thePassword;
		mAllowedHosts = theAllowedHosts;
		// A null expression leaves the pattern null, which makes allowed false for every endpoint;
		// an invalid expression makes the constructor throw PatternSyntaxException.
		mAllowedHostsPattern = theAllowedHosts == null ? null : Pattern.compile(theAllowedHosts);
	}

	public PasswordFile getPwdFile() {
		return mPwdFile;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * @return whether the endpoints the user's credentials may be passed to were specified
	 */
	public boolean passthroughSpecified() {
		return mAllowedHosts != null;
	}

	/**
	 * @param theAllowedHosts the regular expression of the endpoints the user's credentials may be passed to
	 * @return these credentials with the given allowed endpoints
	 */
	public SparqlServiceCredentials withAllowedHosts(final String theAllowedHosts) {
		return new SparqlServiceCredentials(mPwdFile, mUserName, mPassword, theAllowedHosts);
	}

	/**
	 * @param theService the IRI of an endpoint
	 * @return whether the user's credentials may be passed to the endpoint
	 */
	public boolean allowed(final String theService) {
		// matches needs the whole IRI to match: with the expression abc, the IRI xabc is refused,
		// and abc.* is needed to accept a prefix. A null IRI is always refused.
		return mAllowedHostsPattern != null && theService != null && mAllowedHostsPattern.matcher(theService).matches();
	}

	@Override
	public String toString() {
		// the password is not shown
		return "SparqlServiceCredentials(user=" + mUserName + ", allowedHosts=" + mAllowedHosts + ")";
	}
}
