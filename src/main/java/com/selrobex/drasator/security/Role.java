package com.selrobex.drasator.security;

/**
 * A named role; users hold the permissions of the roles assigned to them.
 */
public interface Role extends PermissionSubject {
}
