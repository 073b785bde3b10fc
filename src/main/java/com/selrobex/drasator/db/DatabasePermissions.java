package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;

import java.util.stream.Stream;

/**
 * Permission changes made when a database is created or dropped. Both run as a super user, so the
 * calling user needs no grant or revoke rights of their own.
 */
public class DatabasePermissions {

    public static void grantPermissionsOnCreate(String dbName, org.apache.shiro.mgt.SecurityManager securityManager, DrasatorSecurityManager permissionManager) throws DrasatorException {
        // Read before switching to the super user, so the permissions go to the caller.
        String user = ShiroUtils.getAuthenticatedUsername();
        // Run this as a super user to ensure grant/creation permissions aren't necessary for the new users
        ShiroUtils.createSuperUser(securityManager).execute(() -> {
            // Giving a user manage permissions on the newly created database
            Stream<Permission> permissions = SecurityResourceTypes.types().stream()
                    .filter(SecurityResourceType::isDatabaseType)
                    .map((SecurityResourceType theResourceType) -> Permissions.create(
                            user, ActionType.ALL, CoreResourceType.USER, theResourceType, dbName));

            permissionManager.addPermissions(permissions);
        });
    }

    public static void revokePermissionsOnDrop(String dbName, org.apache.shiro.mgt.SecurityManager securityManager, DrasatorSecurityManager permissionManager) throws DrasatorException {
        // Run this as a super user to ensure revoke permissions aren't necessary for the drop user
        ShiroUtils.createSuperUser(securityManager).execute(() -> {
            // Removes the permission built from "*" and the database name with a trailing
            // backslash.
            permissionManager.deletePermission(Permissions.create("*", ActionType.ALL,
                                                                  CoreResourceType.ALL, dbName + "\\"));
            return null;
        });
    }
}
