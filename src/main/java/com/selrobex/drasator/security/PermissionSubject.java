/*
 * Declares the subject type used for users and roles. It also provides WILDCARD, a single shared
 * subject that stands for every user and role.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.security.impl.ResourceId;
import com.drasator.stark.IRI;

/**
 * A resource to which permissions can be granted, i.e. a user or a role. Subjects are objects of permissions too
 * (granting a permission to read a user, for example).
 */
public interface PermissionSubject extends PermissionObject {

	/**
	 * The subject standing for every user and role, named {@code *}.
	 */
	PermissionSubject WILDCARD = new PermissionSubject() {
		// The id is built once from the ALL type and the all-subjects name, and toString prints
		// that id, so the wildcard always names the same IRI.
		private final IRI mID = ResourceId.id(CoreResourceType.ALL, SecurityConstants.ALL_SUBJECTS);

		@Override
		public String name() {
			return SecurityConstants.ALL_SUBJECTS;
		}

		@Override
		public IRI id() {
			return mID;
		}

		@Override
		public SecurityResourceType type() {
			return CoreResourceType.ALL;
		}

		@Override
		public String toString() {
			return mID.toString();
		}
	};
}
