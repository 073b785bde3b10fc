package com.selrobex.drasator.virtual.security;

/**
 * Grants and revokes the permissions on data sources: the user who creates one gets its read,
 * write, delete, execute, grant and revoke permissions, which are removed with it.
 */
public interface DataSourcePermissionGrantRevoke extends PermissionGrantRevoke {
}
