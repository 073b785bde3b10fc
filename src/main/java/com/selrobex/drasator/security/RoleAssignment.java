/*
 * Links one user to one role. effectiveUserPermissions reads role() to add that role's permissions
 * to the user's.
 */
package com.selrobex.drasator.security;

/**
 * The assignment of a role to a user.
 */
public interface RoleAssignment extends Resource {

	User user();

	Role role();
}
