package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.Licenses;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Utility methods for dealing with kernels
 */
public final class Kernels {

	// database name can contain only alphanumeric characters, dashes ("-") and underscores ("_")
	private static final Pattern VALID_DB_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

	/**
	 * These names are compared ignoring case, so "System" or "ADMIN" is rejected as well.
	 */
	private static final ImmutableSet<String> RESERVED_DB_NAMES = ImmutableSet.of(
      "system",
      "data",
      "docs",
      "admin",
      "watchdog",
			"catalog",
			"querylog",
      "tmp_sst_data"
	);
	private Kernels() {
		// Throwing here also stops instances being made through reflection.
		throw new AssertionError();
	}

	/**
	 * Delegates to {@link KernelShutdown#shutdown(Kernel)}
	 */
	public static void shutdownQuietly(final Kernel theKernel) {
		KernelShutdown.shutdown(theKernel);
	}

	/**
	 * Print out the diamond welcome message for the Drasator kernel
	 */
	static void printWelcomeMessage(final License aInfo) {
		final StringBuilder aWelcome = new StringBuilder();

		aWelcome.append(System.lineSeparator());
		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());
		aWelcome.append(
			String.format("This copy of Drasator is licensed to %s%s%n", aInfo.getLicensee(),
			              aInfo.isFloating() ? " (floating)" : ""));
		aWelcome.append(
			String.format("This is a %s%s license%n",
			              aInfo.getType() == LicenseType.Trial ? "trial " : "",
			              aInfo.getVariant()));
		// A null expiration date means the license never expires.
		if (aInfo.getExpirationDate() == null) {
			aWelcome.append("This license does not expire.").append(System.lineSeparator());
		}
		else {
			aWelcome.append(
				String.format("This license will expire in %s on %s%n", Licenses.getDurationInfo(aInfo),
				              aInfo.getExpirationDate()));
		}
		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());
		aWelcome.append(System.lineSeparator());
		
		aWelcome.append("                                                             :;   \n");
		aWelcome.append("                                      ;;                   `;`:   \n");
		aWelcome.append("  `'+',    ::                        `++                    `;:`  \n");
		aWelcome.append(" +###++,  ,#+                        `++                    .     \n");
		aWelcome.append(" ##+.,',  '#+                         ++                     +    \n");
		aWelcome.append(",##      ####++  ####+:   ##,++` .###+++   .####+    ####++++#    \n");
		aWelcome.append("`##+     ####+'  ##+#++   ###++``###'+++  `###'+++  ###`,++,:     \n");
		aWelcome.append(" ####+    ##+        ++.  ##:   ###  `++  ###  `++` ##`  ++:      \n");
		aWelcome.append("  ###++,  ##+        ++,  ##`   ##;  `++  ##:   ++; ##,  ++:      \n");
		aWelcome.append("    ;+++  ##+    ####++,  ##`   ##:  `++  ##:   ++' ;##'#++       \n");
		aWelcome.append("     ;++  ##+   ###  ++,  ##`   ##'  `++  ##;   ++:  ####+        \n");
		aWelcome.append(",.   +++  ##+   ##:  ++,  ##`   ###  `++  ###  .++  '#;           \n");
		aWelcome.append(",####++'  +##++ ###+#+++` ##`   :####+++  `####++'  ;####++`      \n");
		aWelcome.append("`####+;    ##++  ###+,++` ##`    ;###:++   `###+;   `###++++      \n");
		aWelcome.append("                                                    ##   `++      \n");
		aWelcome.append("                                                   .##   ;++      \n");
		aWelcome.append("                                                    #####++`      \n");
		aWelcome.append("                                                     `;;;.        \n");
		
		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());

		System.out.println(aWelcome);
	}

	/**
	 * Derive an error description from the given <code>theCause</code>
	 * 
	 * @param theCause
	 *          the cause of an authentication or authorization failure
	 * 
	 * @return the description of the failure or <code>null</code> if
	 *         <code>theCause</code> is <code>null</code>
	 */
	static String throwableToMessage(final Throwable theCause) {
		String theDesc = null;
		// A null cause yields null. The checks run in order and the first match wins, so a type
		// matching both authorization and authentication reports "Authorization Failed".
		if (null == theCause) {
			;
		}
		else if ((theCause instanceof DrasatorAuthorizationException) || (theCause instanceof AuthorizationException)) {
			theDesc = "Authorization Failed";
		}
		else if ((theCause instanceof DrasatorAuthenticationException) || (theCause instanceof AuthenticationException)) {
			theDesc = "Authentication Failed";
		}
		else if (theCause instanceof UnknownAccountException) {
			theDesc = "Unknown user";
		}
		else {
			theDesc = "Invalid access to resource";
		}
		return theDesc;
	}

	/**
	 * Assert that the current user has read or write permissions for
	 * <code>theIndex</code>
	 * 
	 * @param theIndex
	 *          the index to check for read or write permissions
	 * 
	 * @throws DrasatorAuthenticationException
	 *           if the current user is not an authenticated user
	 * @throws DrasatorAuthorizationException
	 *           if the current user does not have read or write access
	 */
	static void assertReadOrWritePerms(final String theIndex) throws DrasatorAuthenticationException,
	                                                         DrasatorAuthorizationException {
		try {
			// Read is tried first. An authentication failure from this call propagates at once,
			// without trying write.
			assertReadPerms(theIndex);
		}
		catch (final DrasatorAuthorizationException e) {
			try {
				assertWritePerms(theIndex);
			}
			catch (final DrasatorAuthorizationException e1) {
				// When write also fails, the original read failure is rethrown, so the message
				// mentions read permissions.
				throw e;
			}
		}
	}

	/**
	 * Return <code>true</code> if the current user has read or write
	 * permissions for <code>theIndex</code>
	 * 
	 * @param theIndex
	 *          the index to check for read or write permissions
	 */
	static boolean hasReadOrWritePerms(final String theIndex) {
		boolean aResult = true;
		try {
			// Any security failure, authentication included, becomes false rather than an
			// exception.
			assertReadOrWritePerms(theIndex);
		}
		catch (final DrasatorSecurityException sse) {
			aResult = false;
		}
		return aResult;
	}

	/**
	 * Assert that the current user has read permissions for <code>theIndex</code>
	 * 
	 * @param theIndex
	 *          the index to check for read permissions
	 * 
	 * @throws DrasatorAuthenticationException
	 *           if the current user is not an authenticated user
	 * @throws DrasatorAuthorizationException
	 *           if the current user does not have read access
	 */
	static void assertReadPerms(final String theIndex) throws DrasatorAuthenticationException,
	                                                  DrasatorAuthorizationException {
		// Authentication is checked before the permission, so an unauthenticated user gets an
		// authentication error, not an authorization one.
		final Subject aSubject = assertAuthenticated();
		try {
			ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theIndex);
		}
		catch (final DrasatorAuthorizationException e) {
			// The principals may be null, and "{}" is printed in that case. The new exception
			// carries the original's cause, not the original itself.
			final PrincipalCollection aCollection = aSubject.getPrincipals();
			throw new DrasatorAuthorizationException(
					String.format(
							"User does not have read permissions for the index.  User identification \"%s\"; index name \"%s\"",
							(aCollection == null) ? "{}" : aCollection.toString(), theIndex), e.getCause());
		}
	}

	/**
	 * Assert that the current user has write permissions for <code>theIndex</code>
	 * 
	 * @param theIndex
	 *          the index to check for write permissions
	 * 
	 * @throws DrasatorAuthenticationException
	 *           if the current user is not an authenticated user
	 * @throws DrasatorAuthorizationException
	 *           if the current user does not have write access
	 */
	public static void assertWritePerms(final String theIndex) throws DrasatorAuthenticationException,
	                                                          DrasatorAuthorizationException {
		final Subject aSubject = assertAuthenticated();
		try {
			ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, theIndex);
		}
		catch (final DrasatorAuthorizationException e) {
			final PrincipalCollection aCollection = aSubject.getPrincipals();
			throw new DrasatorAuthorizationException(
					String.format(
							"User does not have write permissions for the index.  User identification \"%s\"; index name \"%s\"",
							(aCollection == null) ? "{}" : aCollection.toString(), theIndex), e.getCause());
		}

	}

	/**
	 * Assert that the current subject is an authenticated user
	 * 
	 * @return the current subject
	 * 
	 * @throws DrasatorAuthenticationException
	 *           if the current subject is not a valid authenticated subject
	 */
	static Subject assertAuthenticated() throws DrasatorAuthenticationException {
		try {
			// Shiro throws UnavailableSecurityManagerException from getSubject when no security
			// manager is set. That case is reported as an authentication failure.
			final Subject aSubject = SecurityUtils.getSubject();
			if (!aSubject.isAuthenticated()) {
				throw new DrasatorAuthenticationException(String.format(
						"Connection user '%s' is not authenticated.", aSubject.getPrincipal()));
			}
			return aSubject;
		}
		catch (final UnavailableSecurityManagerException e) {
			throw new DrasatorAuthenticationException(
					"Connection user is not authenticated, no security manager present.", e);
		}
	}

	/**
	 * Get the current authenticated subject
	 * 
	 * @return the username of the current logged in user
	 * 
	 * @throws DrasatorAuthenticationException
	 */
	static String assertAuthenticatedUsername() throws DrasatorAuthenticationException {
		return ShiroUtils.getAuthenticatedUsername();
	}

	/**
	 * Assert that the current subject has create access on databases
	 * 
	 * @throws DrasatorException
	 */
	static void assertCreatePerm() throws DrasatorException {
		// "*" asks for create rights on databases in general, not on one named database.
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
	}

	/**
	 * Assert that <code>theName</code> is a valid name for a database
	 * 
	 * @param theName
	 *          a database name to be validated
	 * @throws InvalidDatabaseNameException
	 *           if a <code>theName</code> contains invalid character/characters,
	 *           or in case <code>theName</code> is {@code null} value.
	 *           <p/>
	 * 
	 *           <p>
	 *           The following rules apply:
	 *           </p>
	 *           <ol>
	 *           <li>Must start with an alpha character</li>
	 *           <li>Any non-first letter can be an alphanumeric character, a
	 *           dash (-) or an underscore (_)</li>
	 *           <li>The underscore char (_) is forbidden in the first character
	 *           </ol>
	 * 
	 *           </p>
	 */
	public static void assertValidDatabaseName(final String theName) throws InvalidDatabaseNameException {
		// The checks run in this order: null, reserved name, pattern, length. A reserved name is
		// therefore reported as reserved even though it also matches the pattern.
		if (theName == null) {
			throw new InvalidDatabaseNameException("No name specified for database");
		}
		if (RESERVED_DB_NAMES.stream().
				anyMatch(theName::equalsIgnoreCase)) {
			throw new InvalidDatabaseNameException("Reserved name '" + theName + "' specified for database ");
		}
		// The pattern allows a leading letter followed by letters, digits, underscores and dashes.
		// For example, "my-db_2" passes, while "2db" and "_db" fail.
		if (!VALID_DB_NAME_PATTERN.matcher(theName).matches()) {
			throw new InvalidDatabaseNameException("Invalid name '" + theName
					+ "' specified for database. "
					+ "The database name must start with an alpha character "
					+ "followed by any alphanumeric character or underscore.");
		}
		// The length is checked after the pattern. A 65-character name made only of letters still
		// fails here.
		if (theName.length() > 64) {
			throw new InvalidDatabaseNameException(String.format(
					"The database name %s exceeds the maximum length (%d).",
					theName, 64));

		}
	}

	/**
	 * Assert that <code>theName</code> is a valid name of database considering 
	 * {@link Metadata} of a database
	 *
	 * @param theName
	 *          a database name to be validated
	 * @param theDbOptions
	 *          a database options of the database
	 * @throws InvalidDatabaseNameException
	 *           if a <code>theName</code> contains invalid character/characters,
	 *           or in case <code>theName</code> is {@code null} value.
	 *           <p/>
	 */
	public static void assertValidDatabaseName(final String theName, Metadata theDbOptions)
					throws InvalidDatabaseNameException {
		// Only databases whose TYPE is "system" skip every name check. This lets them use reserved
		// names.
		if (! theDbOptions.get(DatabaseOptions.TYPE).equals("system")) {
			assertValidDatabaseName(theName);
		}
	}

	/**
	 * @see DrasatorSecurityException
	 * @see ShiroException
	 */
	public static boolean isSecurityException(final Throwable e) {
		// Only the exception and its direct cause are examined. A security exception wrapped two
		// levels deep gives false, and e must not be null.
		return e instanceof DrasatorSecurityException || e instanceof
				ShiroException || e.getCause() != null && (e.getCause() instanceof DrasatorSecurityException || e.getCause() instanceof ShiroException);
	}


	/**
	 * Create a builder for {@link KernelEvent}s of the provided {@code theType}. The event builder
	 * will be initialized with the current user and source IP address associated with the event.
	 *
	 * @param theType   the event type
	 *
	 * @return          a new builder for events of {@code theType}
	 */
	public static <T> KernelEvent.KernelEventBuilder<T> event(final KernelEventType theType) {
		// Both lookups share one try block. If the IP lookup fails, the user lookup is skipped, so
		// the event gets user "unknown" and a null IP.
		String aIP = null, aUser = null;
		try {
			aIP = ShiroUtils.getAuthenticatedUserIP();
			aUser = ShiroUtils.getAuthenticatedUsername();
		}
		catch (DrasatorAuthenticationException | DrasatorAuthorizationException | UnavailableSecurityManagerException e) {
		}
		return KernelEvent.<T>builder(theType)
			.user(aUser == null ? "unknown" : aUser).ip(aIP);
	}

	public static void removeDatabaseDirectory(final File theDirectory) {

		// A directory that does not exist is a no-op. The database is already dropped by this
		// point, so a failed delete is reported but never undone.
		if (theDirectory.exists()) {
			if (FileUtils.deleteQuietly(theDirectory)) {
				// databaseDir was deleted
				return;
			}
			else {
				try {
					// Every file still on disk is listed, so the message tells the operator
					// exactly what to remove by hand.
					List<Path> failedDeletes = Files2.listFilesRecursively(theDirectory.toPath(), theFile -> true);

					StringBuilder sb = new StringBuilder();
					failedDeletes.forEach(pathString -> sb.append(" * ").append(pathString).append(System.lineSeparator()));

					throw new DrasatorException(
							String.format("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk. You may safely remove these files without affecting Drasator: %s", System.lineSeparator() + sb.toString()));
				}
				catch (final DrasatorException e) {
					// This rethrows the report built above unchanged, so the generic handler below
					// does not wrap it a second time.
					throw e;
				}
				catch (final Exception e) {
					// Only a failure to list the leftover files reaches this point. Its text is
					// added to the message in place of the file list.
					throw new DrasatorException(
							"Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk. You may safely remove these files without affecting Drasator. " +
									"Furthermore, listing those files were not successful due to the exception: " + e);
				}
			}
		}
	}
}
