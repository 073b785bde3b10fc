package com.selrobex.drasator.security;

/**
 * A resource which can be secured.
 *
 */
public interface PermissionResource extends Resource, org.apache.shiro.authz.Permission {

    /**
     * Who is granted the permission; with action and object, identifies it.
     */
    PermissionSubject subject();

    ActionType action();

    PermissionObject object();
}
