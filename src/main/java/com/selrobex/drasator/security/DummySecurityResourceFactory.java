/*
 * A resource factory that builds nothing: every method returns null, including the wildcard
 * accessors. Callers receive null users, roles, assignments, permissions and resources, and must
 * not dereference them. The class is a single instance per injector.
 */
package com.selrobex.drasator.security;

import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DummySecurityResourceFactory implements SecurityResourceFactory {

    @Override
    public User createUser(String theUsername) {
        return null;
    }

    @Override
    public User createUser(String theUsername, boolean theEnabled, boolean theSuper) {
        return null;
    }

    /**
     * The hashed password, the SHA-1 digest and the change time are ignored, as are the other
     * arguments.
     */
    @Override
    public User createUser(String theUsername, boolean theEnabled, boolean theSuper, String theHashedPwd, String theSha1Pwd, Long theTimeChange) {
        return null;
    }

    @Override
    public Role createRole(String theRolename) {
        return null;
    }

    @Override
    public RoleAssignment createRoleAssignment(User theUser, Role theRole) {
        return null;
    }

    @Override
    public PermissionResource createPermission(PermissionSubject theSubject, ActionType theActionType, PermissionObject theObject) {
        return null;
    }

    @Override
    public PermissionObject createResource(SecurityResourceType theType, String theName) {
        return null;
    }

    /**
     * The wildcard accessors also return null, so their results cannot be told apart from those of
     * the specific create methods.
     */
    @Override
    public User wildcardUser() {
        return null;
    }

    @Override
    public Role wildcardRole() {
        return null;
    }

    @Override
    public PermissionObject wildcardTypedResource(SecurityResourceType theType) {
        return null;
    }

    @Override
    public PermissionObject wildcard() {
        return null;
    }
}
