/*
 * A role is a named resource of type ROLE with nothing beyond its name and derived id.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;

/**
 * Default implementation of a role.
 */
final class RoleImpl extends AbstractNamedResource implements Role {

	RoleImpl(final String theName) {
		super(CoreResourceType.ROLE, theName);
	}
}
