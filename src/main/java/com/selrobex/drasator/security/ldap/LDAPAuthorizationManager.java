/*
 * Answers role and role-assignment queries from an LDAPSecurityManager, while every permission and
 * permission-object operation passes unchanged to a second AuthorizationManager. Roles and their
 * assignments are therefore read-only here: each role or assignment mutator throws
 * UnsupportedOperationException, whereas permission writes succeed or fail as the delegate
 * decides. clear and dispose reach only the delegate and leave the LDAP manager untouched. refresh
 * ties the two sources together by refreshing LDAP, then the delegate if it is Refreshable, then
 * LDAP once more.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * AuthorizationManager that uses LDAP data.
 * Delegates to other AuthorizationManager for permission-related operations.
 */
public class LDAPAuthorizationManager implements AuthorizationManager, Refreshable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LDAPAuthorizationManager.class);

    /**
     * Source of roles and role assignments; every query method asks it again on each call, so
     * results reflect its latest refresh.
     */
    private final LDAPSecurityManager mLdapSecurityManager;
    /**
     * Handles every permission and permission-object call, including clear and dispose; it is not
     * consulted for roles or role assignments.
     */
    private final AuthorizationManager mAuthorizationManager;

    /**
     * Constructor.
     * @param theLdapSecurityManager Which LDAPSecurityManager to use
     * @param theAuthorizationManager Which AuthorizationManager to use
     */
    public LDAPAuthorizationManager(final LDAPSecurityManager theLdapSecurityManager,
                                    final AuthorizationManager theAuthorizationManager) {
        mLdapSecurityManager = theLdapSecurityManager;
        mAuthorizationManager = theAuthorizationManager;
    }

    /**
     * From here to exists, each method forwards its arguments to the delegate and returns its
     * result or exception unchanged, with no LDAP involvement.
     */
    @Override
    public void add(final PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
        mAuthorizationManager.add(thePermission);
    }

    @Override
    public void add(final List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
        mAuthorizationManager.add(thePermissions);
    }

    @Override
    public void delete(final PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException {
        mAuthorizationManager.delete(thePermission);
    }

    @Override
    public void deleteAllPermissions() throws SecurityManagerException {
        mAuthorizationManager.deleteAllPermissions();
    }

    @Override
    public void deletePermissions(final Iterable<PermissionResource> thePermissions) throws SecurityManagerException, ResourceNotFoundException {
        mAuthorizationManager.deletePermissions(thePermissions);
    }

    @Override
    public void deletePermissions(final PermissionObject theResource) throws SecurityManagerException {
        mAuthorizationManager.deletePermissions(theResource);
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException {
        return mAuthorizationManager.permissionsOf(theSubject);
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theObject) throws ResourceNotFoundException, SecurityManagerException {
        return mAuthorizationManager.permissionsOver(theObject);
    }

    @Override
    public boolean permissionExists(final PermissionResource thePermission) throws SecurityManagerException {
        return mAuthorizationManager.permissionExists(thePermission);
    }

    @Override
    public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException {
        return mAuthorizationManager.permissions();
    }

    @Override
    public void add(final PermissionObject theObject) throws SecurityManagerException, ResourceExistsException {
        mAuthorizationManager.add(theObject);
    }

    @Override
    public void delete(final PermissionObject theObject) throws SecurityManagerException, ResourceNotFoundException {
        mAuthorizationManager.delete(theObject);
    }

    @Override
    public boolean exists(final PermissionObject theObject) throws SecurityManagerException {
        return mAuthorizationManager.exists(theObject);
    }

    /**
     * Clears only the delegate's permission data; roles and assignments come from the LDAP
     * manager, which this call does not touch.
     */
    @Override
    public void clear() throws SecurityManagerException {
        mAuthorizationManager.clear();
    }

    /**
     * Disposes only the delegate; the LDAPSecurityManager is not disposed here.
     */
    @Override
    public void dispose() {
        mAuthorizationManager.dispose();
    }

    @Override
    public void refresh() throws SecurityManagerException {
        LOGGER.debug("Refreshing LDAP authorization");

        // Any of the three refreshes may throw SecurityManagerException, which aborts the rest; if
        // the delegate's refresh fails, the second LDAP refresh is skipped.
        mLdapSecurityManager.refresh();
        // A delegate that is not Refreshable is skipped, so in that case LDAP is simply refreshed
        // twice in a row.
        if (mAuthorizationManager instanceof Refreshable) {
            ((Refreshable) mAuthorizationManager).refresh();
        }

        // refresh LDAP again after the delegate has refreshed
        mLdapSecurityManager.refresh();
    }

    @Override
    public ImmutableSet<Role> roles() {
        return mLdapSecurityManager.roles();
    }

    @Override
    public boolean roleExists(final Role theRole) {
        // A null role throws NullPointerException here instead of reaching contains.
        Preconditions.checkNotNull(theRole);
        // Each check asks the LDAP manager for its role set again and relies on Role.equals, so a
        // role equal to one LDAP holds counts even if it is a different instance.
        return mLdapSecurityManager.roles().contains(theRole);
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        Preconditions.checkNotNull(theUser);
        // Filters all LDAP assignments by user equality; for example, with assignments (user A,
        // admin) and (user B, reader), asking for user A yields only (user A, admin). A user with
        // no assignments, known or not, gives an empty set rather than ResourceNotFoundException.
        return mLdapSecurityManager.getRoleAssignments().stream()
                                           .filter((a) -> theUser.equals(a.user()))
                                           .collect(ImmutableCollectors.toSet());
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole) throws ResourceNotFoundException, SecurityManagerException {
        Preconditions.checkNotNull(theRole);
        // Same filtering as the per-user variant, matching on role instead; a role with no
        // assignments also gives an empty set.
        return mLdapSecurityManager.getRoleAssignments().stream()
                                           .filter((a) -> theRole.equals(a.role()))
                                           .collect(ImmutableCollectors.toSet());
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException {
        // Returns the LDAP manager's set directly, so both filtered variants above are subsets of
        // it.
        return mLdapSecurityManager.getRoleAssignments();
    }

    @Override
    public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment) {
        Preconditions.checkNotNull(theRoleAssignment);
        // Exact membership test via RoleAssignment.equals against the current LDAP assignments; a
        // null argument throws NullPointerException first.
        return mLdapSecurityManager.getRoleAssignments().contains(theRoleAssignment);
    }

    /**
     * Role and role-assignment writes from here to the end always throw
     * UnsupportedOperationException, so nothing in this class can change what LDAP supplies.
     */
    @Override
    public void add(final Role theRole) {
        throw new UnsupportedOperationException("LDAP roles are read-only.");
    }

    @Override
    public void delete(final Role theRole) {
        throw new UnsupportedOperationException("LDAP roles are read-only.");
    }

    @Override
    public void deleteAllRoles() {
        throw new UnsupportedOperationException("LDAP roles are read-only.");
    }

    @Override
    public void add(final RoleAssignment theRoleAssignment) {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }

    @Override
    public void delete(final RoleAssignment theRoleAssignment) {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }

    @Override
    public void deleteRoleAssignments(final User theUser) {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }

    @Override
    public void deleteRoleAssignments(final Role theRole) {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }

    @Override
    public void deleteRoleAssignments(final Iterable<RoleAssignment> theRoleAssignments) {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }

    @Override
    public void deleteAllRoleAssignments() {
        throw new UnsupportedOperationException("LDAP role assignments are read-only.");
    }
}
