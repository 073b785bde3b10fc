/*
 * Defines the contract for a store of security resources: users with passwords and enabled and
 * superuser flags, roles, role assignments that link users to roles, and permissions that tie a
 * subject to an action over an object. Callers add, delete, test for and list these resources.
 * They may also register listeners that receive a user name when authentication or authorization
 * state changes. Every method can fail with SecurityManagerException or DrasatorSecurityException,
 * and the narrower exceptions in each signature mark the conditions a caller must handle. As a
 * Disposable and Refreshable, the manager also has a lifecycle beyond these calls.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public interface SystemSecurityManager extends Disposable, Refreshable {
	/**
	 * Callback that receives the name of the affected user, with one method for authentication
	 * changes and one for authorization changes.
	 */
	public interface SecurityChangedListener {
		public void authenticationChanged(String theUser);
                public void authorizationChanged(String theUser);
	}

	void addListener(SecurityChangedListener theListener);

	/**
	 * Adds a user without password data. Unlike the two-argument overload, this signature declares
	 * neither IllegalPasswordException nor ResourceExistsException.
	 */
	void add(User u)
			throws SecurityManagerException, DrasatorSecurityException;

	/**
	 * The password arrives as PasswordData, such as the object built by
	 * DefaultPasswordPolicyEnforcer.getPasswordMetadata, so it has already passed the policy and
	 * been hashed before this call.
	 */
	void add(User u, PasswordData pwd)
			throws IllegalPasswordException, ResourceExistsException, SecurityManagerException,
			DrasatorSecurityException;

	void add(Role r)
			throws ResourceExistsException, SecurityManagerException, DrasatorSecurityException;

	/**
	 * An assignment refers to both a user and a role, so it declares ResourceNotFoundException as
	 * well as ResourceExistsException.
	 */
	void add(RoleAssignment ra)
			throws ResourceExistsException, ResourceNotFoundException,
			SecurityManagerException, DrasatorSecurityException;

	void add(PermissionResource p)
			throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException,
			DrasatorSecurityException;

	/**
	 * The bulk variants declare only the general failures, not the per-item exists or not-found
	 * exceptions of the single-item forms.
	 */
	void add(List<PermissionResource> perms)
			throws SecurityManagerException, DrasatorSecurityException;

	void delete(User u)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	/**
	 * Role deletion is the only single-item delete that takes a force flag and declares
	 * ResourceInUseException; deleteAllRoles mirrors it.
	 */
	void delete(Role r, boolean force)
			throws ResourceNotFoundException, ResourceInUseException,
			SecurityManagerException, DrasatorSecurityException;

	void delete(RoleAssignment ra)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	void delete(PermissionResource p)
			throws ResourceNotFoundException,
			SecurityManagerException, DrasatorSecurityException;

	void delete(List<PermissionResource> perms)
			throws SecurityManagerException, DrasatorSecurityException;

	void deleteAllUsers()
			throws SecurityManagerException, DrasatorSecurityException;

	void deleteAllRoles(boolean force)
			throws ResourceInUseException, SecurityManagerException, DrasatorSecurityException;

	void deleteAllRoleAssignments()
			throws SecurityManagerException, DrasatorSecurityException;

	void deleteAllPermissions()
			throws SecurityManagerException, DrasatorSecurityException;

	/**
	 * The listing methods return immutable sets, so callers cannot change the store through a
	 * result. permissions() returns an ImmutableCollection instead.
	 */
	ImmutableSet<User> users()
			throws SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<Role> roles()
			throws SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<RoleAssignment> roleAssignments(User u)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<RoleAssignment> roleAssignments(Role r)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<RoleAssignment> roleAssignments()
			throws SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<PermissionResource> permissionsOf(PermissionSubject s)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<PermissionResource> permissionsOver(PermissionObject o)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<PermissionResource> effectiveUserPermissions(User u)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	String encryptedPassword(User user)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	String sha1Password(User user)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	Long passwordChangedTime(User user)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	boolean userExists(User u)
			throws SecurityManagerException, DrasatorSecurityException;

	boolean roleExists(Role r)
			throws SecurityManagerException, DrasatorSecurityException;

	boolean roleAssignmentExists(RoleAssignment ra)
			throws SecurityManagerException, DrasatorSecurityException;

	boolean permissionExists(PermissionResource perm)
			throws SecurityManagerException, DrasatorSecurityException;

	ImmutableCollection<PermissionResource> permissions()
			throws SecurityManagerException, DrasatorSecurityException;

	boolean isSuperUser(User u)
			throws SecurityManagerException, DrasatorSecurityException;

	boolean isUserEnabled(User u)
			throws SecurityManagerException, DrasatorSecurityException;

	/**
	 * Takes the candidate password as a char array, the same form that
	 * DefaultPasswordPolicyEnforcer checks.
	 */
	boolean verifyPassword(User user, char[] thePassword)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	void setPassword(User user, PasswordData pwd)
			throws ResourceNotFoundException, IllegalPasswordException,
			SecurityManagerException, DrasatorSecurityException;

  /**
   * @throws OperationNotSupportedException when impl doesn't support disabling users.
   */
	void setUserEnabled(User user, boolean b)
			throws OperationNotSupportedException, ResourceNotFoundException,
			SecurityManagerException, DrasatorSecurityException;

  /**
   * @return true if (and only if) the User is automatically created
   * (instead of manually by a database admin etc)
   * The default implementation returns false
   */
  default boolean isUserAutoCreated(User theUser)
    throws SecurityManagerException {
    // Implementations that create users automatically must override this; without an override
    // every user reports as not auto-created.
    return false;
  }

  /**
   * @throws OperationNotSupportedException when impl doesn't support changing a users role.
   */
	void setSuperuser(User user, boolean b)
			throws OperationNotSupportedException, ResourceNotFoundException,
			SecurityManagerException, DrasatorSecurityException;
}
