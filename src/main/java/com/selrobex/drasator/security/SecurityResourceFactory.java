/*
 * Abstract factory for the security resources: users, roles, role assignments, permissions and
 * typed resources, plus wildcard forms of users, roles and resources. Implementations supply the
 * basic constructors. The two default createUser overloads build on the three-argument one: one
 * fills in default flags, the other sets stored credentials on the result.
 */
package com.selrobex.drasator.security;

import com.google.errorprone.annotations.Immutable;

/**
 * Factory interface for security resources.
 */
@Immutable
public interface SecurityResourceFactory {
  /**
   * New users made this way are enabled and are not superusers.
   */
  default User createUser(final String theUsername) {
    return createUser(theUsername, true, false);
  }

  User createUser(final String theUsername, final boolean isEnabled, final boolean isSuperUser);

  /**
   * Builds the user through the three-argument method, then sets the enabled and superuser flags
   * again through setters, so these values hold whatever that method did. The password hashes and
   * the change timestamp are passed straight to the setters, including a null timestamp.
   */
  default public User createUser(final String theUsername, final boolean isEnabled, final boolean isSuperUser, final String theHashedPwd, String theSha1Pwd, final Long theTimeStamp) {
    User aUser = createUser(theUsername, isEnabled, isSuperUser);
    aUser.setEnabled(isEnabled);
    aUser.setSuperUser(isSuperUser);
    aUser.setHashedPassword(theHashedPwd);
    aUser.setSha1Password(theSha1Pwd);
    aUser.setPwChangedTimestamp(theTimeStamp);

    return aUser;
  }

  Role createRole(final String theRoleName);

  RoleAssignment createRoleAssignment(final User theUser, Role theRole);

  PermissionResource createPermission(final PermissionSubject theSubject, final ActionType theAction, final PermissionObject theResource);

  PermissionObject createResource(final SecurityResourceType theType, final String theResource);

  public User wildcardUser();

  public Role wildcardRole();

  public PermissionObject wildcardTypedResource(SecurityResourceType theType);

  public PermissionObject wildcard();
}
