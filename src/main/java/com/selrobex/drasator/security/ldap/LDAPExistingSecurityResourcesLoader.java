/*
 * Supplies AbstractExistingSecurityResourcesLoader with users, roles and role assignments read
 * from an LDAPSecurityManager, each as a map keyed by the object's id. Each of the three overrides
 * reads the LDAP manager afresh and builds a new mutable HashMap.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.AbstractExistingSecurityResourcesLoader;
import com.drasator.stark.IRI;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * Loader that takes the security data from LDAP (and not the DB).
 * Includes users, roles and role assignments.
 */
public final class LDAPExistingSecurityResourcesLoader extends AbstractExistingSecurityResourcesLoader {

    private final LDAPSecurityManager mLdapSecurityManager;

    /**
     * Package-private, so only code in this package can build the loader; the index, resource
     * factory and cancellation manager go to the base class, and only the LDAP manager is kept
     * here.
     */
    LDAPExistingSecurityResourcesLoader(final Index theConfiguration,
                                        final SecurityResourceFactory theResourceFactory,
                                        final LDAPSecurityManager theLdapSecurityManager,
                                        final CancellationManager theCancellationManager) {
        super(theConfiguration, theResourceFactory, theCancellationManager);

        mLdapSecurityManager = theLdapSecurityManager;
    }

    @Override
    protected Map<IRI, User> usersMap() throws SecurityManagerException {
        final Map<IRI, User> aUsersMap = Maps.newHashMap();
        for (User aUser : mLdapSecurityManager.users()) {
            // Keyed by id with put, so if two users share an id the later one in iteration order
            // replaces the earlier; ids X, Y, X leave two entries.
            aUsersMap.put(aUser.id(), aUser);
        }
        return aUsersMap;
    }

    @Override
    protected Map<IRI, Role> rolesMap() {
        final Map<IRI, Role> aRolesMap = Maps.newHashMap();
        for (Role aRole : mLdapSecurityManager.roles()) {
            // Same keying as for users, and the same for assignments below; a duplicate id keeps
            // only the last object seen.
            aRolesMap.put(aRole.id(), aRole);
        }
        return aRolesMap;
    }

    @Override
    protected Map<IRI, RoleAssignment> roleAssignmentsMap() throws SecurityManagerException {
        final Map<IRI, RoleAssignment> aRoleAssignmentsMap = Maps.newHashMap();
        for (RoleAssignment aRoleAssignment : mLdapSecurityManager.getRoleAssignments()) {
            aRoleAssignmentsMap.put(aRoleAssignment.id(), aRoleAssignment);
        }
        return aRoleAssignmentsMap;
    }
}
