/*
 * Gives the calling user a fixed set of permissions on a named resource, and removes every user
 * and role permission on it. Subclasses set the resource type and how a name maps to a resource
 * string. Both grant and revoke do their work inside a superuser built from the kernel's security
 * manager, so the changes run under superuser rights rather than the caller's.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.ShiroUtils;

import shadow.com.google.common.google.common.base.Throwables;

public abstract class AbstractPermissionGrantRevokeImpl {
  protected final Kernel mKernel;
  /**
   * Resource type that grantOrNoop stamps on new permissions and that revoke matches against.
   */
  protected final CoreResourceType mResourceType;

  public AbstractPermissionGrantRevokeImpl(Kernel kernel, CoreResourceType resourceType) {
    mKernel = kernel;
    mResourceType = resourceType;
  }

  /**
   * Turns a user-facing name into the resource string stored in permissions; grant and revoke both
   * key on this result.
   */
  protected abstract String toResourceName(String term);

  public void grant(String name) {
    String resource = toResourceName(name);

    try {
      // Read before entering the superuser block, so the grants go to the calling user and not to
      // the identity the block runs as.
      String aUser = ShiroUtils.getAuthenticatedUsername();

      ShiroUtils.createSuperUser(mKernel.getSecurityManager())
          .execute(() -> {
            grantPerms(aUser, resource);
            return null;
          });
    }
    catch (ExecutionException e) {
      // A DrasatorException thrown inside the superuser block is rethrown unchanged; any other
      // failure is wrapped in a new one.
      Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  /**
   * Adds this resource type's permission set for the user; grant calls it inside the superuser
   * block.
   */
  public abstract void grantPerms(String user, String resource);

  public void revoke(String name) {
    String resource = toResourceName(name);
    try {
      ShiroUtils.createSuperUser(mKernel.getSecurityManager())
          .execute(() -> {
            // Every user and then every role is scanned, and a permission is deleted when its type
            // equals mResourceType and its first resource name equals the mapped name, e.g.
            // VIRTUAL_GRAPH with the term for "sales".
            for (String u : mKernel.getUserManager().getAllUsers()) {
              for (Permission aPerm : mKernel.getPermissionManager().getUserPerms(u)) {
                if (aPerm.getResourceType().equals(mResourceType)
                    && aPerm.getResourceNames().get(0).equals(resource)) {
                  mKernel.getPermissionManager().deleteUserPerm(aPerm);
                }
              }
            }
            for (String aRole : mKernel.getRoleManager().getAllRoles()) {
              for (Permission aPerm : mKernel.getPermissionManager().getRolePerms(aRole)) {
                if (aPerm.getResourceType().equals(mResourceType)
                    && aPerm.getResourceNames().get(0).equals(resource)) {
                  mKernel.getPermissionManager().deleteRolePerm(aPerm);
                }
              }
            }
            return null;
          });
    }
    catch (ExecutionException e) {
      // Same unwrapping as in grant.
      Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  /**
   * Fills in mResourceType, so subclasses pass only the action.
   */
  protected void grantOrNoop(String user, ActionType permission, String resource, Kernel kernel) {
    PermissionGrantRevoke.grantOrNoop(user, mResourceType, permission, resource, kernel);
  }
}
