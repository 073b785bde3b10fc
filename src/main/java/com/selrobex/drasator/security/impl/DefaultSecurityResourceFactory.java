/*
 * Enum singleton that builds the default implementations of users, roles, role assignments,
 * permissions and generic resources, checking arguments for null before constructing them.
 * createResource dispatches on the type so that USER and ROLE yield real User and Role objects,
 * which lets a loaded resource act as a permission subject. Every other type becomes a
 * DefaultResource. The wildcard methods build the same kinds of resources with the name "*".
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.User;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A factory for simple security resources which use default SecurityResource implementations</p>
 */
public enum DefaultSecurityResourceFactory implements SecurityResourceFactory {
	Instance;
	
	@Override
	public User createUser(String theUsername, boolean theEnabled, boolean theSuper) {
		return new UserImpl(Preconditions.checkNotNull(theUsername), theEnabled, theSuper);
    }
	
	@Override
	public Role createRole(String theRoleName) {
		return new RoleImpl(Preconditions.checkNotNull(theRoleName));
	}

	@Override
    public PermissionObject createResource(SecurityResourceType theType, String theName) {
        if (theType == CoreResourceType.USER) {
            // Delegates to the one-argument createUser overload rather than the three-argument
            // form above.
            return createUser(theName);
		}
		else if (theType == CoreResourceType.ROLE) {
            return createRole(theName);
		}
		else {
			try {
                // A null type fails both comparisons and reaches here, where the DefaultResource
                // constructor rejects it through checkNotNull.
                return new DefaultResource(theType, theName);
			} catch (ClassCastException e) {
                throw new IllegalArgumentException("Invalid type: " + theType);
            }
		}
	}

	@Override
	public RoleAssignment createRoleAssignment(User theUser, Role theRole) {
		Preconditions.checkNotNull(theUser);
		Preconditions.checkNotNull(theRole);
		return new RoleAssignmentImpl(theUser, theRole);
    }

	@Override
	public PermissionResource createPermission(PermissionSubject theSubject, ActionType theActionType, PermissionObject theObject) {
		Preconditions.checkNotNull(theSubject);
		Preconditions.checkNotNull(theActionType);
		Preconditions.checkNotNull(theObject);
		return new PermissionResourceImpl(theSubject, theActionType, theObject);
    }
	
	@Override
	public User wildcardUser() {
        return createUser("*");
	}

	@Override
	public Role wildcardRole() {
        return createRole("*");
	}

	@Override
	public PermissionObject wildcardTypedResource(SecurityResourceType theType) {
        // Goes through createResource, so passing USER or ROLE yields a User or Role named "*".
        return createResource(theType, "*");
	}

    @Override
    public PermissionObject wildcard() {
        // ALL is neither USER nor ROLE, so this yields a DefaultResource named "*".
        return createResource(CoreResourceType.ALL, "*");
    }
}
