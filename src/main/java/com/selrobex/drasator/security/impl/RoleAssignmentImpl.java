/*
 * Stands for one user holding one role. The id is computed once at construction, and equals and
 * hashCode use only that id. Two assignments are equal exactly when their ids match, whatever user
 * and role objects they hold.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.User;
import com.drasator.stark.IRI;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Default implementation of a role assignment; its id is derived from the user and the role.
 */
final class RoleAssignmentImpl implements RoleAssignment {

	private final User mUser;

	private final Role mRole;

	private final IRI mID;

	RoleAssignmentImpl(final User theUser, final Role theRole) {
		mUser = theUser;
		mRole = theRole;
		// toString() reads user and role, which are set above
		mID = ResourceId.id(this);
	}

	@Override
	public User user() {
		return mUser;
	}

	@Override
	public Role role() {
		return mRole;
	}

	@Override
	public IRI id() {
		return mID;
	}

	@Override
	public CoreResourceType type() {
		return CoreResourceType.ROLE_ASSIGNMENT;
	}

	@Override
	public String toString() {
		// Built from the user's and role's own toString, so the resulting id depends on how those
		// classes print themselves.
		return mUser + "->" + mRole;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, which keeps hashCode consistent with equals.
		return Objects.hashCode(mID);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		else if (!(theObj instanceof RoleAssignmentImpl)) {
			// Only another RoleAssignmentImpl can be equal; another RoleAssignment implementation
			// with the same id is not.
			return false;
		}
		return Objects.equal(mID, ((RoleAssignmentImpl) theObj).mID);
	}
}
