package com.selrobex.drasator.security.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Map;
import java.util.Optional;

import org.mindrot.jbcrypt.BCrypt;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * An implementation of an index based {@link com.selrobex.drasator.security.AuthenticationManager} that stores
 * users in an index.
 */
public final class IndexAuthenticationManager extends IndexPersistence implements AuthenticationManager, Refreshable {

	/**
	 * Query prefix to delete all user data
	 */
	private static final String USER_QUERY_PREFIX = String.format("prefix sec: <%s> " +
	                                                      "DELETE { ?user a sec:User ; sec:name ?name ; sec:superuser ?superuser ; sec:enabled ?enabled ; sec:hash ?hash ; " +
	                                                      "sec:sha1Hash ?sha1Hash ; sec:pwTimeStamp ?pwTimeStamp } " +
	                                                      "WHERE { ?user a sec:User ; sec:name ?name ; sec:superuser ?superuser ; sec:enabled ?enabled ; sec:hash ?hash  " +
	                                                      "OPTIONAL { ?user sec:sha1Hash ?sha1Hash }  " +
	                                                      "OPTIONAL { ?user sec:pwTimeStamp ?pwTimeStamp } ",
	                                                      "tag:drasator.com:2011-10-11:drasator:security:");


	/**
	 * Cache of stored users keyed by id, filled on refresh. Lookups go by id only, so methods read
	 * and change the cached instance, not the one passed in.
	 */
	private final Map<IRI, User> mUsers = Maps.newHashMap();

	private final ExistingSecurityResourcesLoader mResourcesLoader;

	IndexAuthenticationManager(final String theIndexName, final TransactionalConnectableRWConnection theRWConnection, final ExistingSecurityResourcesLoader theExistingResourcesLoader, final CancellationManager theCancellationManager) throws SecurityManagerException {
		super(theRWConnection, theIndexName, theCancellationManager);

		mResourcesLoader = theExistingResourcesLoader;

		refresh();
	}

	@Override
	public void refresh() throws SecurityManagerException {
		// With no loader, neither the persisted state nor the user cache is reloaded, so the cache
		// starts empty.
		if (mResourcesLoader != null) {
			super.refresh();

			mUsers.clear();
			for (User aUser : mResourcesLoader.existingUsers()) {
				mUsers.put(aUser.id(), aUser);
			}
		}
	}

	/**
	 * Adds the user with an empty password
	 *
	 * @param theUser the user to add
	 * @throws SecurityManagerException
	 * @throws com.selrobex.drasator.security.ResourceExistsException
	 */
	@Override
	public void add(final User theUser) throws SecurityManagerException, ResourceExistsException {
		add(theUser, new PasswordData("", "", NO_TIME_STAMP));
	}

	@Override
	public void add(User theUser, PasswordData thePwMetadata) throws SecurityManagerException, ResourceExistsException {
		Preconditions.checkNotNull(theUser);

		// Existence is judged against the cache, not the index.
		if (userExists(theUser)) {
			throw new ResourceExistsException("Cannot create, " + theUser + " already exists");
		}

		theUser.setHashedPassword(thePwMetadata.getBcryptHash());
		theUser.setSha1Password(thePwMetadata.getSha1Hash());
		theUser.setPwChangedTimestamp(thePwMetadata.getPwTimeChange());

		// The cache entry is made before the statements are written to the connection.
		mUsers.put(theUser.id(), theUser);

		mConnection.add(MemoryStatementSource.of(SecurityIndexes.toRdf(theUser)));
	}

	/**
	 * Deletes the user
	 *
	 * @param theUser the user to delete
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public void delete(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		assertUserExists(theUser);

		delete(ImmutableSet.of(theUser));
	}

	@Override
	public void delete(final Iterable<User> theUsers) throws SecurityManagerException, ResourceNotFoundException {
		// The shared prefix leaves the WHERE clause open, so this method closes it with a VALUES
		// block and two closing braces. An empty iterable yields an empty VALUES block, which
		// matches no user, so nothing is deleted. Unlike the single-user overload, nothing here
		// checks that each user exists.
		Preconditions.checkNotNull(theUsers);
		// restrict the delete to the given users
		String aQuery = USER_QUERY_PREFIX +
		                "VALUES ?user {\n" +
		                Joiner.on(' ').join(Iterables.transform(theUsers, u -> "<" + u.id() + ">")) + " } }";

		UpdateQuery aUpdate = mQueryFactory.update(aQuery, "tag:drasator:api:");
		try {
			aUpdate.execute();
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("Unable to delete users", e);
		}

		// The cached entries are dropped only after the update succeeds, so a failed query leaves
		// the cache unchanged. The iterable is walked a second time here, so it must be one that
		// can be iterated more than once.
		for (User aRes : theUsers) {
			mUsers.remove(aRes.id());
		}

	}

	@Override
	public void clear() throws SecurityManagerException {
		// The single "}" closes the open WHERE clause with no VALUES restriction, so every user in
		// the index is deleted.
		String aQuery = USER_QUERY_PREFIX +
		                "}";
		UpdateQuery aUpdate = mQueryFactory.update(aQuery, "tag:drasator:api:");
		try {
			aUpdate.execute();
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("Unable to delete users", e);
		}
		mUsers.clear();
	}

	@Override
	public ImmutableSet<User> users() throws SecurityManagerException {
		// Returns a snapshot, so later adds and deletes are not reflected in the returned set.
		return ImmutableSet.copyOf(mUsers.values());
	}

	/**
	 * Retrieves the encrypted version of the user's password
	 *
	 * @param theUser the user
	 * @return a String that's the encrypted password
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public String encryptedPassword(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);


		User aUser = assertUserExists(theUser);

		return aUser.getHashedPassword();
	}

	@Override
	public String sha1Password(User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		User aUser = assertUserExists(theUser);

		String sha1 = aUser.getSha1Password();
		// An empty stored SHA-1 hash is reported as null, meaning no such hash.
		if (sha1.equals("")) {
			return null;
		}

		return sha1;
	}

	@Override
	public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		User aUser = assertUserExists(theUser);
		return aUser.getPwChangeTime();
	}

	/**
	 * Returns {@code true} if the user exists
	 *
	 * @param theUser the user
	 * @return {@code true} if the user exists, {@code false} otherwise
	 * @throws SecurityManagerException
	 */
	@Override
	public boolean userExists(final User theUser) throws SecurityManagerException {
		return mUsers.containsKey(theUser.id());
	}

	/**
	 * Returns {@code true} if the user is a superuser
	 *
	 * @param theUser the user to check
	 * @return {@code true} if the user is a superuser
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public boolean isSuperUser(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		// An unknown user yields false instead of ResourceNotFoundException.
		return getUser(theUser).map(User::isSuperUser).orElse(false);
	}

	/**
	 * Returns {@code true} if the user is enabled, {@code false} otherwise
	 *
	 * @param theUser the user
	 * @return {@code true} if the user is enabled, {@code false} otherwise
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public boolean isUserEnabled(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		// An unknown user counts as disabled instead of raising ResourceNotFoundException.
		return getUser(theUser).map(User::isEnabled).orElse(false);
	}

	/**
	 * Checks whether or not the clear text password is the correct password for the encrypted password
	 *
	 * @param theUser     the user
	 * @param thePassword the clear text password
	 * @return {@code true} if the password was correct
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public boolean verifyPassword(final User theUser, final char[] thePassword) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);
		Preconditions.checkNotNull(thePassword);

		User aStored = assertUserExists(theUser);

		// This runs after the existence check, so an unknown user raises ResourceNotFoundException
		// even when the password is empty.
		Preconditions.checkArgument(thePassword.length > 0);

		// String.valueOf turns a null stored hash into the text "null" rather than passing null
		// on.
		return BCrypt.checkpw(new String(thePassword), String.valueOf(aStored.getHashedPassword()));
	}

	/**
	 * Sets the specified password for the provided user
	 *
	 * @param theUser           the user
	 * @param thePwMetadata The metadata for the new password.  Containing both the bcrypt and sha1 hashes of the password
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public void setPassword(final User theUser, PasswordData thePwMetadata) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		// The metadata is validated before the user lookup, so bad data fails before anything is
		// written.
		thePwMetadata.validate();

		User aStoredUser = assertUserExists(theUser);
		// Three separate writes persist the bcrypt hash, the SHA-1 hash and the timestamp. The
		// cached user is updated only after all three succeed.
		setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_PASSWORD_HASH, Values.literal(thePwMetadata.getBcryptHash()));
		setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH, Values.literal(thePwMetadata.getSha1Hash()));
		setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_PASSWORD_TIMESTAMP, Values.literal(thePwMetadata.getPwTimeChange().toString()));
		aStoredUser.setHashedPassword(thePwMetadata.getBcryptHash());
		aStoredUser.setSha1Password(thePwMetadata.getSha1Hash());
		aStoredUser.setPwChangedTimestamp(thePwMetadata.getPwTimeChange());
	}

	/**
	 * Looks up by id only; absence comes back as an empty Optional, not an exception.
	 */
	private Optional<User> getUser(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
		return Optional.ofNullable(mUsers.get(theUser.id()));
	}

	/**
	 * Returns the cached instance, which callers then change in place. The message uses the name
	 * of the argument, not the stored user.
	 */
	private User assertUserExists(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
		User aUser = mUsers.get(theUser.id());

		if (aUser == null) {
			throw new ResourceNotFoundException("User " + theUser.name() + " does not exist.");
		}

		return aUser;
	}

	/**
	 * Sets a new enabled state value for the user
	 *
	 * @param theUser    the user
	 * @param theEnabled the new enabled state value
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public void setUserEnabled(final User theUser, final boolean theEnabled) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		User aStoredUser = assertUserExists(theUser);

		// The index is written only when the value actually changes, so setting the same value
		// twice costs no write.
		if (aStoredUser.isEnabled() != theEnabled) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.IS_ENABLED, Values.literal(theEnabled));
			aStoredUser.setEnabled(theEnabled);
		}
	}

	/**
	 * Sets a new superuser value state value for the user
	 *
	 * @param theUser      the user
	 * @param theSuperuser the new superuser state value
	 * @throws ResourceNotFoundException
	 * @throws SecurityManagerException
	 */
	@Override
	public void setSuperUser(final User theUser, final boolean theSuperuser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		User aStoredUser = assertUserExists(theUser);

		// As with the enabled flag, nothing is written unless the superuser flag differs from the
		// stored one.
		if (aStoredUser.isSuperUser() != theSuperuser) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.IS_SUPERUSER, Values.literal(theSuperuser));
			aStoredUser.setSuperUser(theSuperuser);
		}
	}


	@Override
	public void dispose() {
		try {
			mConnection.close();
		}
		catch (Exception theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
