/*
 * Declares the store of roles, role assignments, permissions and the secured objects those
 * permissions name, with add, delete, bulk delete and lookup for each of them. A permission links
 * a subject, which is a user or a role, to an object. permissionsOf finds permissions by subject
 * and permissionsOver finds them by object. effectiveUserPermissions joins the two ways a user
 * holds permissions: its own grants, and the grants of the roles it is assigned.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Stores the roles, role assignments, permissions and secured resources of the system.
 */
public interface AuthorizationManager extends Disposable {

	void add(Role theRole) throws ResourceExistsException, SecurityManagerException;

	void add(RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;

	void add(PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;

	void add(List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;

	/**
	 * Add a secured resource (the object of permissions)
	 */
	void add(PermissionObject theObject) throws SecurityManagerException, ResourceExistsException;

	void delete(Role theRole) throws ResourceNotFoundException, SecurityManagerException;

	void delete(RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException;

	void delete(PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException;

	void delete(PermissionObject theObject) throws SecurityManagerException, ResourceNotFoundException;

	boolean exists(PermissionObject theObject) throws SecurityManagerException;

	void deleteAllRoles() throws SecurityManagerException;

	void deleteAllRoleAssignments() throws SecurityManagerException;

	void deleteAllPermissions() throws SecurityManagerException;

	void deleteRoleAssignments(User theUser) throws SecurityManagerException, ResourceNotFoundException;

	void deleteRoleAssignments(Role theRole) throws SecurityManagerException, ResourceNotFoundException;

	void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Delete the permissions of the given subject or over the given object
	 */
	void deletePermissions(PermissionObject theResource) throws SecurityManagerException;

	void deletePermissions(Iterable<PermissionResource> thePermissions) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Remove every role, role assignment, permission and resource
	 */
	void clear() throws SecurityManagerException;

	ImmutableSet<Role> roles() throws SecurityManagerException;

	boolean roleExists(Role theRole) throws SecurityManagerException;

	ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws ResourceNotFoundException, SecurityManagerException;

	ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException;

	boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException;

	/**
	 * The permissions granted to the subject itself
	 */
	ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * The permissions whose object is the given one
	 */
	ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject) throws ResourceNotFoundException, SecurityManagerException;

	boolean permissionExists(PermissionResource thePermission) throws SecurityManagerException;

	ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException;

	/**
	 * The permissions a user holds: its own and those of the roles assigned to it
	 */
	default ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		// The builder keeps one copy of each equal permission. A grant held both directly and
		// through a role, or through two roles, therefore appears only once in the result.
		final ImmutableSet.Builder<PermissionResource> aPerms = ImmutableSet.builder();
		// The user's own permissions go in first. A failure in any lookup propagates before build
		// runs, so the caller gets either the full set or an exception, never a partial set.
		aPerms.addAll(permissionsOf(theUser));
		// Only the roles assigned directly to the user are followed. Each role's permissions are
		// read with permissionsOf, which returns that role's own grants, so nothing here walks
		// from one role to further roles.
		for (RoleAssignment aAssignment : roleAssignments(theUser)) {
			aPerms.addAll(permissionsOf(aAssignment.role()));
		}
		return aPerms.build();
	}
}
