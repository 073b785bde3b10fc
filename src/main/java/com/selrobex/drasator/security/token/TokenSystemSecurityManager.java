/*
 * Wraps a delegate SystemSecurityManager and forwards almost every call to it unchanged. For the
 * user whose JwtAuthRequest is attached to the current Shiro subject, four queries are widened
 * with data from the token: role assignments, effective permissions, whether a role assignment
 * exists, and superuser status. Assigning roles to an auto-created user or changing its password
 * is refused; a user counts as auto-created when its stored encrypted password is empty. The
 * current token user is found through the Shiro subject bound to the calling thread, so the same
 * call can return different results on different threads.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>Proxy for a SecurityManager when communicating with JWT-authenticated users. We allow the role assignments etc to be picked up from the
 * JWT and change the super user status if they indicate it. However auto-created users are not allowed to change passwords or get roles assigned.</p>
 *
 */
public class TokenSystemSecurityManager implements SystemSecurityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenSystemSecurityManager.class);

    /**
     * Every operation that is not widened by the token goes straight to this manager, which holds
     * the stored users, roles, assignments and permissions.
     */
    public final SystemSecurityManager delegateManager;
    /**
     * Turns group names from the token into Role and RoleAssignment values, so they can be
     * compared with and merged into the delegate's results.
     */
    protected final SecurityResourceFactory mResourceFactory;

    public TokenSystemSecurityManager(SystemSecurityManager manager, SecurityResourceFactory aResourceFactory) {
        delegateManager = manager;
        mResourceFactory = aResourceFactory;
    }

    /**
     * If a JWT token is being processed, we will store a custom object in the request. We will get that object from the Shiro request context
     * here, if we see it. This will only happen if the current user was authenticated from that Realm.
     *
     * @return  the JWT object with all relevant info, or null if there isn't one
     */
    protected JwtAuthRequest getCurrentJwtUser() {

        // obtain the current request
        final Subject subject = ThreadContext.getSubject();
        // Without a subject bound to this thread there is no token user, and every query falls
        // back to the delegate alone.
        if (subject == null) {
            return null;
        }

        // and see if we have an associated JWT object we read from the token
        PrincipalCollection princCollection = subject.getPrincipals();
        if (princCollection == null) {
            return null;
        }

        // Only principals registered under the realm name "api-token-realm" are considered, so
        // users who logged in through other realms never get token-based roles.
        Collection<Object> principals = princCollection.fromRealm("api-token-realm");
        if (principals.isEmpty()){
            return null;
        }

        // take the first principal from that realm
        Object o = principals.stream().findFirst().get();
        // If the first principal from that realm has another type, it is logged and treated as if
        // no token user were present.
        if (!(o instanceof JwtAuthRequest)) {
            LOGGER.warn("All principals in the ApiTokenRealm should be of type JwtAuthRequest");
            return null;
        }

        // cast the object to the JwtAuthRequest class
        return (JwtAuthRequest)o;
    }

    /**
     * Throws the unchecked UnsupportedOperationException, with the user name filled into the %s of
     * theMessage. If reading the password data fails with a SecurityManagerException, the
     * operation is refused as well instead of being let through.
     */
    private void assertNotAutoAddUser(
        final User theUser,
        final String theMessage) {

        // auto-created users should not be allowed to change their state.
        // if theres an exception getting the PW metadata, rethrow the exception
        // with a different message
        try {
            if (isUserAutoCreated(theUser)) {
                throw new UnsupportedOperationException(String.format(theMessage, theUser.name()));
            }
        } catch (SecurityManagerException e) {
            throw new UnsupportedOperationException(String.format(theMessage, theUser.name()));
        }
    }

    @Override
    public boolean isUserAutoCreated(User theUser) throws SecurityManagerException {
        // The empty encrypted password is the only marker of an auto-created user used here, so a
        // user stored with an empty password is treated the same way.
        return encryptedPassword(theUser).isEmpty();
    }

    @Override
    public void refresh() throws SecurityManagerException {
        delegateManager.refresh();
    }

    @Override
    public void addListener(SystemSecurityManager.SecurityChangedListener theListener) {
        delegateManager.addListener(theListener);
    }

    @Override
    public void add(User theUser) throws SecurityManagerException, DrasatorSecurityException{
        delegateManager.add(theUser);
    }

    @Override
    public void add(User theUser, PasswordData thePwMetadata) throws IllegalPasswordException, ResourceExistsException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.add(theUser, thePwMetadata);
    }

    @Override
    public void add(Role theRole) throws ResourceExistsException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.add(theRole);
    }

    @Override
    public void add(RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        // Auto-created users get their roles only from the token, so Drasator role assignments to
        // them are rejected.
        assertNotAutoAddUser(theRoleAssignment.user(), "Cannot assign roles to auto-created user %s");
        // Reached only after the check above, so the delegate never stores an assignment for an
        // auto-created user.
        delegateManager.add(theRoleAssignment);
    }

    @Override
    public void add(PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.add(thePermission);
    }

    @Override
    public void add(List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException {
        delegateManager.add(thePermissions);
    }

    @Override
    public void delete(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        // Unlike role assignment and password change, deleting a user is not blocked for
        // auto-created users.
        delegateManager.delete(theUser);
    }

    @Override
    public void delete(Role theRole, boolean force) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.delete(theRole, force);
    }

    @Override
    public void delete(RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.delete(theRoleAssignment);
    }

    @Override
    public void delete(PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.delete(thePermission);
    }

    @Override
    public void delete(List<PermissionResource> thePermission) throws SecurityManagerException, DrasatorSecurityException {
        delegateManager.delete(thePermission);
    }

    @Override
    public void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException {
        delegateManager.deleteAllUsers();
    }

    @Override
    public void deleteAllRoles(boolean force) throws ResourceInUseException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.deleteAllRoles(force);
    }

    @Override
    public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
        delegateManager.deleteAllRoleAssignments();
    }

    @Override
    public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
        delegateManager.deleteAllPermissions();
    }

    @Override
    public ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException {
        // Users who exist only through a token and have no entry in the delegate are not listed.
        return delegateManager.users();
    }

    @Override
    public ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.roles();
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        // The delegate's assignments are fetched first and are returned unchanged for any user
        // other than the current token user.
        final ImmutableSet<RoleAssignment> drasatorRoles = delegateManager.roleAssignments(theUser);

        final JwtAuthRequest jwt = getCurrentJwtUser();
        // The token user is matched to theUser only by comparing the subject string with the
        // user's name.
        if (jwt != null && jwt.getRequestedSubject().equals(theUser.name())) {
            // we should always have a user if we're here
            assert delegateManager.userExists(theUser);

            final ImmutableSet.Builder<RoleAssignment> aRoleAssignments = ImmutableSet.builder();

            // if this is the same user we get in the token (i.e. the current one) process the roles

            // map the roles
            for (String group : jwt.getRequestedGroups()) {
                // The groups here no longer include the superuser group, because the
                // JwtAuthRequest constructor removes it and sets the superuser flag instead. For
                // example, token groups {reader} plus a stored assignment to writer give
                // assignments to both reader and writer.
                final Role r = mResourceFactory.createRole(group);
                // the role is expected to exist
                assert roleExists(r);

                // The assertions above only run when the JVM is started with assertions enabled;
                // otherwise a group with no matching role still yields an assignment.
                aRoleAssignments.add(mResourceFactory.createRoleAssignment(theUser, r));
            }

            // add the roles assigned in Drasator as well
            aRoleAssignments.addAll(drasatorRoles);

            return aRoleAssignments.build();
        }

        return drasatorRoles;
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.roleAssignments(theRole);
    }

    @Override
    public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.roleAssignments();
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.permissionsOf(theSubject);
    }

    @Override
    public ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.permissionsOver(theObject);
    }

    @Override
    public ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        final JwtAuthRequest jwt = getCurrentJwtUser();
        // Permissions are collected from every role named by a token group, using the delegate's
        // permissionsOf for each role, rather than from stored assignments.
        if (jwt != null && jwt.getRequestedSubject().equals(theUser.name())) {
            final ImmutableSet.Builder<PermissionResource> aPermissions = ImmutableSet.builder();

            // if this is the same user we get in the token (i.e. the current one) collect the permissions of its roles
            for (String group : jwt.getRequestedGroups()) {
                Role r = mResourceFactory.createRole(group);
                ImmutableSet<PermissionResource> prs = delegateManager.permissionsOf(r);
                aPermissions.addAll(prs);
            }

            // the user may not exist in the backend
            if (delegateManager.userExists(theUser)) {
                // we'll also allow the backend user to lend its permissions to this user
                final ImmutableSet<PermissionResource> systemPerms = delegateManager.effectiveUserPermissions(theUser);
                // Stored effective permissions are added only when the delegate knows the user,
                // because a token user may not exist in the backend at all.
                aPermissions.addAll(systemPerms);
            }

            return aPermissions.build();
        }

        // Users other than the current token user get exactly the delegate's result.
        return delegateManager.effectiveUserPermissions(theUser);
    }

    @Override
    public String encryptedPassword(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.encryptedPassword(theUser);
    }

    @Override
    public String sha1Password(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.sha1Password(theUser);
    }

    @Override
    public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.passwordChangedTime(theUser);
    }

    @Override
    public boolean userExists(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.userExists(theUser);
    }

    @Override
    public boolean roleExists(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.roleExists(theRole);
    }

    @Override
    public boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        final JwtAuthRequest jwt = getCurrentJwtUser();
        if (jwt != null && jwt.getRequestedSubject().equals(theRoleAssignment.user().name())) {
            // for the current user the groups from the token are used
            if (jwt.getRequestedGroups().contains(theRoleAssignment.role().name())) {
                return true;
            }
        }

        // Reached for other users and for roles missing from the token, so stored assignments
        // still count for the token user.
        return delegateManager.roleAssignmentExists(theRoleAssignment);
    }

    @Override
    public boolean permissionExists(PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.permissionExists(thePermission);
    }

    @Override
    public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.permissions();
    }

    @Override
    public boolean isSuperUser(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        final JwtAuthRequest jwt = getCurrentJwtUser();
        // All three conditions must hold: a token user, the same name, and the superuser flag from
        // the token. When they do, the stored flag is not consulted.
        if (jwt != null && jwt.getRequestedSubject().equals(theUser.name()) && jwt.isSuperuser()) {
            return true;
        }

        return delegateManager.isSuperUser(theUser);
    }

    @Override
    public boolean isUserEnabled(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        return delegateManager.isUserEnabled(theUser);
    }

    @Override
    public boolean verifyPassword(User theUser, char[] thePassword) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        return delegateManager.verifyPassword(theUser, thePassword);
    }

    @Override
    public void setPassword(User theUser, PasswordData thePwMetadata) throws ResourceNotFoundException, IllegalPasswordException, SecurityManagerException, DrasatorSecurityException {

        // Checked before delegating, so an auto-created user's empty password, which marks it as
        // auto-created, cannot be replaced.
        assertNotAutoAddUser(theUser, "Cannot change password for auto-created user %s");

        delegateManager.setPassword(theUser, thePwMetadata);
    }

    @Override
    public void setUserEnabled(User theUser, boolean theEnabled) throws OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        delegateManager.setUserEnabled(theUser, theEnabled);
    }

    @Override
    public void setSuperuser(User theUser, boolean theSuperuser) throws OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
        // Changes only the stored flag; a current token user whose token carries superuser status
        // is still reported as superuser by isSuperUser.
        delegateManager.setSuperuser(theUser, theSuperuser);
    }

    @Override
    public void dispose() {
        delegateManager.dispose();
    }
}
