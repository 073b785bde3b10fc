package com.selrobex.drasator.virtual.security;

/**
 * Grants and revokes the permissions on virtual graphs: the user who creates one gets its read,
 * delete, grant and revoke permissions, which are removed with it.
 */
public interface VirtualPermissionGrantRevoke extends PermissionGrantRevoke {
}
