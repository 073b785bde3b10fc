package com.selrobex.drasator.security;

/**
 * A resource over which a permission can be granted: a database, a named graph, a user, a role ...
 */
public interface PermissionObject extends NamedResource {
}
