/*
 * Interface for granting and revoking access by name, with a shared helper that adds one user
 * permission.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;

public interface PermissionGrantRevoke {
  void grant(String name);

  void revoke(String name);

  static void grantOrNoop(String user, CoreResourceType resourceType, ActionType permission, String resource,
      Kernel kernel) {
    // Adding a permission the user already holds raises ResourceExistsException, which is
    // swallowed so repeated grants succeed without change.
    try {
      kernel.getPermissionManager()
          .addUserPerm(Permissions.create(user, permission, resourceType, resource));
    }
    catch (ResourceExistsException ignored) {
    }
  }
}
