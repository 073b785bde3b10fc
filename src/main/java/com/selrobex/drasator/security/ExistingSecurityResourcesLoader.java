/*
 * A contract for reading security data that already exists: a load step, plus accessors for users,
 * roles, generic resources, role assignments and permissions. Each accessor returns an immutable
 * collection and may fail with SecurityManagerException.
 */
package com.selrobex.drasator.security;

import shadow.com.google.common.google.common.collect.ImmutableCollection;

public interface ExistingSecurityResourcesLoader {

    void load() throws SecurityManagerException;

    ImmutableCollection<User> existingUsers() throws SecurityManagerException;

    ImmutableCollection<Role> existingRoles() throws SecurityManagerException;

    ImmutableCollection<PermissionObject> existingGenericSecurityResources() throws SecurityManagerException;

    ImmutableCollection<RoleAssignment> existingRoleAssignments() throws SecurityManagerException;

    ImmutableCollection<PermissionResource> existingPermissions() throws SecurityManagerException;
}
