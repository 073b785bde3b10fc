/*
 * Declares the store of users: adding and deleting them, their enabled and superuser flags, and
 * their password data, which covers both checking a given password and reading the stored hashes
 * and change time. Single-user lookups declare ResourceNotFoundException for a user that is
 * absent, and SecurityManagerException for failures of the store. Because it is Disposable, its
 * owner releases it when done.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Stores the users of the system and their credentials.
 */
public interface AuthenticationManager extends Disposable {

	/**
	 * The password change time of a user whose password was never set
	 */
	Long NO_TIME_STAMP = 0L;

	/**
	 * Add a user without a password
	 */
	void add(User theUser) throws SecurityManagerException, ResourceExistsException;

	/**
	 * Add a user with the given password data. A store that keeps no passwords adds the user alone.
	 */
	default void add(User theUser, PasswordData thePwMetadata) throws SecurityManagerException, ResourceExistsException {
		// The password data is dropped here. A store that keeps passwords must override this
		// method to save the data along with the user.
		add(theUser);
	}

	void delete(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	void delete(Iterable<User> theUsers) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Remove every user
	 */
	void clear() throws SecurityManagerException;

	ImmutableSet<User> users() throws SecurityManagerException;

	boolean userExists(User theUser) throws SecurityManagerException;

	boolean isSuperUser(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	boolean isUserEnabled(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * The password comes as a char array rather than a String, so the caller can clear it after
	 * the check.
	 */
	boolean verifyPassword(User theUser, char[] thePassword) throws ResourceNotFoundException, SecurityManagerException;

	void setPassword(User theUser, PasswordData thePwMetadata) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * The bcrypt hash of the user's password
	 */
	String encryptedPassword(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * The SHA-1 hash of the user's password, or null if none is stored
	 */
	String sha1Password(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	void setUserEnabled(User theUser, boolean theEnabled) throws ResourceNotFoundException, SecurityManagerException;

	void setSuperUser(User theUser, boolean theSuperuser) throws ResourceNotFoundException, SecurityManagerException;
}
