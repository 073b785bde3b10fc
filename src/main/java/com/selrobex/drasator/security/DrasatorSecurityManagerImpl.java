/*
 * Wraps a SystemSecurityManager so that most user, role, role-assignment and permission operations
 * first pass permission checks through ShiroUtils, and user and role changes also pass license
 * limits, before reaching the underlying store. Public methods turn names into resource objects
 * through the SecurityResourceFactory and delegate to the private helpers in the lower half. They
 * turn SecurityManagerException, and usually other security errors, into
 * DrasatorAuthorizationException, while letting chosen subtypes through unchanged. A Permission's
 * list of resource names is joined with backslashes into one stored object name and split again
 * when read back. Wildcard subjects, actions, types and names are expanded when permissions are
 * added or deleted.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Decorates the provided security manager with Drasator security policy (e.g. validates names, checks permissions, etc.)
 *
 * This is the internal implementation of the DrasatorSecurityManager, to be used by objects needing to pass in
 * pre-validated data
 */
@SuppressWarnings("WeakerAccess")
public final class DrasatorSecurityManagerImpl implements DrasatorSecurityManager, SecurityConstants, Refreshable
{
    /**
     * Builds users, roles, role assignments, permissions and permission objects from names and
     * types; the public methods use it to turn their string arguments into resources.
     */
    private final SecurityResourceFactory mResourceFactory;

    /**
     * The store that actually reads and writes security data; the private helpers call it after
     * their checks, while a few lookups (superuser tests, a role's permissions) go to it directly
     * with no check.
     */
    private final SystemSecurityManager mSystemSecurityManager;

    /**
     * Tells whether users and roles may be added or deleted at all and how many may exist;
     * consulted by the user and role add and delete helpers.
     */
    private final SecurityLimit         mLicenseLimit;

    /**
     * Compiled from the USERNAME_REGEX option; addUser checks new user names against it through
     * Names.assertValidUserName.
     */
    private final Pattern               mValidUsernamePattern;

    /**
     * Compiled from the RESOURCE_NAME_REGEX option, handed to Permission during construction and
     * returned as is by getValidResourceNamePattern.
     */
    private final Pattern               mValidResourceNamePattern;

    /**
     * Injected constructor; both name patterns are compiled here, so a bad regex fails
     * construction rather than a later call.
     */
    @Inject
    @VisibleForTesting
    public DrasatorSecurityManagerImpl(final SecurityLimit theLicenseLimit,
                                      final SystemSecurityManager theNonSecuredSecurityManager,
                                      final SecurityResourceFactory theResourceFactory,
                                      final DrasatorConfiguration theConfiguration) {
        mLicenseLimit = theLicenseLimit;
        mResourceFactory = theResourceFactory;
        mSystemSecurityManager = theNonSecuredSecurityManager;

        // An invalid regex in either option fails construction with a DrasatorException that names
        // the option.
        String aUsernamePattern = theConfiguration.get(DrasatorConfiguration.USERNAME_REGEX);
        try {
            mValidUsernamePattern = Pattern.compile(aUsernamePattern);
        }
        catch (PatternSyntaxException e) {
            throw new DrasatorException("Invalid regex value for the option '" + DrasatorConfiguration.USERNAME_REGEX + "': " + e.getMessage());
        }

        String aResourceNamePattern = theConfiguration.get(DrasatorConfiguration.RESOURCE_NAME_REGEX);
        try {
            mValidResourceNamePattern = Pattern.compile(aResourceNamePattern);
            // Runs only after a successful compile, so Permission never receives a pattern that
            // failed; the same instance is kept in the field.
            Permission.setResourceNamePattern(mValidResourceNamePattern);
        }
        catch (PatternSyntaxException e) {
            throw new DrasatorException("Invalid regex value for the option '" + DrasatorConfiguration.RESOURCE_NAME_REGEX + "': " + e.getMessage());
        }

    }

    /**
     * Refresh the underlying security manager
     */
    @Override
    public void refresh() throws SecurityManagerException {
        // Passes straight to the underlying manager with no permission check.
        mSystemSecurityManager.refresh();
    }

    /**
     * Forces the subject type to ROLE and goes through add(PermissionResource), which expands ALL
     * actions and requires GRANT plus the action itself on the object. Only
     * SecurityManagerException is rewrapped here; errors from the checks propagate as they are.
     */
    @Override
    public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
        try {
            add(createPermissionResource(rolePerm(thePermission)));
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Returns the permission unchanged when its subject type is already ROLE; otherwise rebuilds
     * it with the same subject name, action, resource type and names but subject type ROLE.
     * Example: a USER permission for 'ops' becomes a permission for a role named 'ops'.
     */
    private Permission rolePerm(Permission thePermission) {
        return thePermission.getSubjectType() == CoreResourceType.ROLE ?
               thePermission :
               Permissions.create(thePermission.getSubject(), thePermission.getActionType(), CoreResourceType.ROLE, thePermission.getResourceType(), thePermission.getResourceNames());
    }

    /**
     * Mirror of rolePerm for USER: any other subject type is replaced with USER while every other
     * part is kept.
     */
    private Permission userPerm(Permission thePermission) {
        return thePermission.getSubjectType() == CoreResourceType.USER ?
               thePermission :
               Permissions.create(thePermission.getSubject(), thePermission.getActionType(), CoreResourceType.USER, thePermission.getResourceType(), thePermission.getResourceNames());
    }

    /**
     * Asks the underlying manager directly, so the caller needs no READ on the target for this
     * test; requireSuperuser then decides. A target that is not a superuser adds no requirement.
     */
    private void requireSuperuserParity(User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // if user to modify is a superuser, the current user must be a superuser
        if (mSystemSecurityManager.isSuperUser(theUser)) {
            ShiroUtils.requireSuperuser();
        }
    }

    /**
     * Goes through deletePermission, so wildcard parts of the permission may remove several stored
     * permissions, each needing REVOKE on its object.
     */
    @Override
    public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
        try {
            deletePermission(rolePerm(thePermission));
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Same path as addRolePerm with the subject type forced to USER.
     */
    @Override
    public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
        try {
            add(createPermissionResource(userPerm(thePermission)));
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Unlike the single-permission methods, subject types are kept as given, and ALL maps to the
     * wildcard subject. The whole stream is checked before one batch add, so a refused check on
     * any element stores none of them.
     */
    @Override
    public void addPermissions(final Stream<Permission> thePermissions) throws DrasatorSecurityException {
        try {
            add(thePermissions.map(this::createPermissionResource));
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Like deleteRolePerm with the subject type forced to USER.
     */
    @Override
    public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
        try {
            deletePermission(userPerm(thePermission));
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * An IllegalArgumentException, whether from creating the user or from typeOf, gives an empty
     * set rather than an error. Other security exceptions reach the caller as
     * DrasatorAuthorizationException, except the two subtypes rethrown as they are.
     */
    @Override
    public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
        try {
            User aUser = mResourceFactory.createUser(theUsername);
            // Reads direct permissions behind a READ check on the user, and for a superuser
            // appends the all-actions, all-types '*' entry so superuser rights show up as an
            // ordinary permission.
            return transform(permissionsOf(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
        }
        catch (IllegalArgumentException e) {
            return ImmutableSet.of();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorSecurityException e) {
            // throwIfInstanceOf rethrows the named subtype unchanged; only exceptions reaching the
            // last line get wrapped.
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.throwIfInstanceOf(e, ResourceNotFoundException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Turns stored PermissionResources back into Permissions under the caller's own name string,
     * splitting each stored object name on backslashes. The ImmutableSet collapses equal
     * permissions into one. A subject that is neither User nor Role makes typeOf throw
     * IllegalArgumentException, which the public readers turn into an empty set.
     */
    private Collection<Permission> transform(Collection<PermissionResource> thePermissions, String theName, boolean theAddSuperUserPerm) {
        final ImmutableSet.Builder<Permission> aResult = ImmutableSet.builder();
        for (PermissionResource aPerm : thePermissions) {
            // the name is explicitly passed to keep the original subject name string in the result, e.g. preserve the case.
            aResult.add(Permissions.create(theName,
                                           aPerm.action(),
                                           typeOf(aPerm.subject()),
                                           aPerm.object().type(),
                                           decodePermissionName(aPerm.object().name())));
        }
        if (theAddSuperUserPerm) {
            // Example: for superuser 'admin' this adds a permission for 'admin' with action ALL,
            // subject type USER, resource type ALL and resource name '*'.
            aResult.add(Permissions.create(theName, ActionType.ALL, CoreResourceType.USER, CoreResourceType.ALL, "*"));
        }
        return aResult.build();
    }

    /**
     * Decides by runtime class rather than by theSubject.type(); any other class ends in
     * IllegalArgumentException whose message reports the subject's type().
     */
    private CoreResourceType typeOf(PermissionSubject theSubject) {
        if (theSubject instanceof User) {
            return CoreResourceType.USER;
        }
        if (theSubject instanceof Role) {
            return CoreResourceType.ROLE;
        }
        throw new IllegalArgumentException("Unexpected type of a permission subject: " + theSubject.type());
    }

    /**
     * Same shape and error mapping as getUserPerms, but reads through effectiveUserPermissions,
     * which requires READ on the user, and appends the superuser entry the same way.
     */
    @Override
    public Collection<Permission> getEffectiveUserPerms(String theUsername) throws ResourceNotFoundException, DrasatorAuthorizationException {
        try {
            User aUser = mResourceFactory.createUser(theUsername);
            return transform(effectiveUserPermissions(aUser), theUsername, mSystemSecurityManager.isSuperUser(aUser));
        }
        catch (IllegalArgumentException e) {
            return ImmutableSet.of();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorSecurityException e) {
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.throwIfInstanceOf(e, ResourceNotFoundException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Roles never get the superuser entry. Reading is allowed without READ on the role when the
     * caller holds it (see permissionsOf). IllegalArgumentException yields an empty set; unlike
     * the user readers, other DrasatorSecurityExceptions propagate unwrapped.
     */
    @Override
    public Collection<Permission> getRolePerms(final String theRoleName) throws DrasatorSecurityException {
        try {
            Role aRole = mResourceFactory.createRole(theRoleName);
            return transform(permissionsOf(aRole), theRoleName, false);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (IllegalArgumentException e) {
            return ImmutableSet.of();
        }
    }

    @Override
    public Pattern getValidResourceNamePattern() {
        return mValidResourceNamePattern;
    }

    /**
     * Role names are checked by Names.assertValidRoleName without the configured pattern that user
     * names use. ResourceExistsException and DrasatorAuthorizationException pass through; license
     * refusals and any other DrasatorException are wrapped as DrasatorAuthorizationException.
     */
    @Override
    public void addRole(final String theRoleName)
            throws ResourceExistsException, DrasatorAuthorizationException {
        try {
            Names.assertValidRoleName(theRoleName);
            final Role theRole = mResourceFactory.createRole(theRoleName);
            add(theRole);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorException e) {
            Throwables.throwIfInstanceOf(e, ResourceExistsException.class);
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void deleteRole(String theRoleName, boolean isForce) throws ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {
        // Built outside the try, so a failure from createRole is not rewrapped.
        final Role theRole = mResourceFactory.createRole(theRoleName);
        try {
            // isForce goes to the underlying delete unchanged; ResourceInUseException passes
            // through like the not-found and authorization errors.
            delete(theRole, isForce);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorException e) {
            Throwables.throwIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.throwIfInstanceOf(e, ResourceInUseException.class);
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public Collection<String> getAllRoles() throws DrasatorSecurityException {
        try {
            // roles() has already dropped the '*' role and, for non-superusers, limited the set to
            // roles they hold or may read.
            final ImmutableCollection<Role> aRoles = roles();
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
            for (Role aRole : aRoles) {
                aBuilder.add(aRole.name());
            }
            return aBuilder.build();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public Collection<String> getUsersWithRole(String theRoleName) throws DrasatorSecurityException {
        // Built outside the try; the helper below then needs READ on the role before listing the
        // user names of its assignments.
        Role theRole = mResourceFactory.createRole(theRoleName);
        try {
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
            for (RoleAssignment aRoleAssignment : roleAssignments(theRole)) {
                aBuilder.add(aRoleAssignment.user().name());
            }
            return aBuilder.build();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void addUser(String theUsername, boolean theSuperuser, char[] thePassword)
            throws ResourceExistsException, DrasatorAuthorizationException, ResourceNotFoundException, IllegalPasswordException, OperationNotSupportedException {
        // Always throws; server code adds users through the PasswordData overload at the end of
        // this class.
        throw new AssertionError("Inside of the server this interface function cannot be used.  A PasswordPolicyEnforcer must be used to convert the password to a PasswordMetadata object.");
    }

    @Override
    public void deleteUser(String theUsername) throws ResourceNotFoundException, DrasatorAuthorizationException, OperationNotSupportedException {
        // Built outside the try, so createUser failures pass unwrapped. Deleting the last enabled
        // superuser makes delete(User) throw OperationNotSupportedException, which passes through.
        final User theUser = mResourceFactory.createUser(theUsername);
        try {
            delete(theUser);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorException e) {
            Throwables.throwIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.throwIfInstanceOf(e, OperationNotSupportedException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public Collection<String> getAllUsers() throws DrasatorSecurityException {
        try {
            // users() has already dropped the '*' user and, for non-superusers, limited the set to
            // the caller and users they may read.
            final ImmutableCollection<User> aUsers = users();
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
            for (User aUser : aUsers) {
                aBuilder.add(aUser.name());
            }
            return aBuilder.build();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void changePassword(final String theUsername, final char[] theCurrentPassword, final char[] theNewPassword)
            throws DrasatorSecurityException {
        // Always throws; changeUserPassword is the working path for passwords.
        throw new AssertionError("Passwords cannot be set with this interface function once inside of the server.  User the changeUserPassword() method.");
    }

    @Override
    public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
        // Built outside the try; the helper then needs READ on the user before listing its role
        // names.
        User aUser = mResourceFactory.createUser(theUsername);
        try {
            ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
            for (RoleAssignment aRoleAssignment : roleAssignments(aUser)) {
                aBuilder.add(aRoleAssignment.role().name());
            }
            return aBuilder.build();
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void setUserRoles(final String theUsername, final Collection<String> theRoles)
            throws DrasatorSecurityException {
        // Replaces the user's roles with exactly theRoles by diffing against current assignments.
        // Every check for both directions runs before the first write, so a refused check leaves
        // assignments untouched. Current assignments are read directly from the manager, without a
        // READ check.
        try {
            final User theUser = mResourceFactory.createUser(theUsername);

            // if user to modify is a superuser, the current user must be a superuser
            requireSuperuserParity(theUser);

            Set<Role> aRoles = Sets.newHashSet();
            for (String aRole : theRoles) {
                aRoles.add(mResourceFactory.createRole(aRole));
            }

            // existing roles
            Set<Role> aExistingRoles = Sets.newHashSet();
            for (RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(theUser)) {
                aExistingRoles.add(aRoleAssignment.role());
            }

            // new added roles
            Set<Role> rolesToAdd = Sets.newHashSet(aRoles);
            // Example: existing {a, b} and requested {b, c} give rolesToAdd {c} and, below,
            // removed {a}; b is left alone and needs no check.
            rolesToAdd.removeAll(aExistingRoles);

            // Granting a role needs GRANT on it plus every action the role itself holds, so the
            // caller must already hold each right being handed over.
            for (final Role aAddedRole : rolesToAdd) {
                ShiroUtils.require(ActionType.GRANT, aAddedRole);
                for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aAddedRole)) {
                    ShiroUtils.require(aPermission.action(), aPermission.object());
                }
            }

            Set<Role> aRemovedRoles = Sets.newHashSet(aExistingRoles);
            aRemovedRoles.removeAll(aRoles);

            // Revoking mirrors granting: REVOKE on the role plus each permission the role carries.
            for (Role aRemovedRole : aRemovedRoles) {
                ShiroUtils.require(ActionType.REVOKE, aRemovedRole);
                for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(aRemovedRole)) {
                    ShiroUtils.require(aPermission.action(), aPermission.object());
                }
            }

            // Writes go straight to the manager rather than through add(RoleAssignment), whose
            // checks have already been done above.
            for (Role aAddedRole : rolesToAdd) {
                mSystemSecurityManager.add(mResourceFactory.createRoleAssignment(theUser, aAddedRole));
            }
            for (Role aRemovedRole : aRemovedRoles) {
                mSystemSecurityManager.delete(mResourceFactory.createRoleAssignment(theUser, aRemovedRole));
            }
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void addUserRole(final String theUsername, final String theRoleName)
            throws DrasatorSecurityException {
        // Built outside the try; add(RoleAssignment) then checks GRANT on the role, superuser
        // parity and each of the role's permissions before storing.
        final User theUser = mResourceFactory.createUser(theUsername);
        final Role theRole = mResourceFactory.createRole(theRoleName);
        final RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);
        try {
            add(theRoleAssignment);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void deleteUserRole(final String theUsername, final String theRoleName)
            throws DrasatorSecurityException {
        // Mirror of addUserRole through delete(RoleAssignment), which needs REVOKE instead of
        // GRANT.
        final User theUser = mResourceFactory.createUser(theUsername);
        final Role theRole = mResourceFactory.createRole(theRoleName);
        final RoleAssignment theRoleAssignment = mResourceFactory.createRoleAssignment(theUser, theRole);
        try {
            delete(theRoleAssignment);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public boolean isSuperUser(final String theUsername)
            throws DrasatorSecurityException {
        // Unlike the internal superuser tests, this public path requires READ on the user.
        final User theUser = mResourceFactory.createUser(theUsername);
        try {
            return isSuperUser(theUser);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
        // Requires READ on the user before asking the manager.
        final User theUser = mResourceFactory.createUser(theUsername);
        try {
            return isUserEnabled(theUser);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
        // The helper requires WRITE and superuser parity, and refuses to disable the last enabled
        // superuser.
        final User theUser = mResourceFactory.createUser(theUsername);
        try {
            setUserEnabled(theUser, theEnabled);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public boolean isUserAutoCreated(String theUsername) {
        // Requires READ on the user; the method declares no checked exceptions, so
        // SecurityManagerException is rewrapped as DrasatorAuthorizationException.
        final User theUser = mResourceFactory.createUser(theUsername);
        try {
            return isUserAutoCreated(theUser);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }

    /**
     * Splits on backslash, drops empty pieces and trims each piece, so decoding is not an exact
     * inverse of encoding. Example: the list a, empty, ' b ' joins to 'a\\ b ' and splits back to
     * a, b.
     */
    private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

    /**
     * Picks the subject from the subject type: a named user, a named role, or the shared wildcard
     * subject for ALL. Resource names are joined with backslashes into one object name before the
     * factory builds the object.
     */
    private PermissionResource createPermissionResource(final Permission thePermission) {
        final PermissionSubject theSubject;
        switch (thePermission.getSubjectType()) {
            case USER:
                theSubject = mResourceFactory.createUser(thePermission.getSubject());
                break;
            case ROLE:
                theSubject = mResourceFactory.createRole(thePermission.getSubject());
                break;
            case ALL:
                theSubject = PermissionSubject.WILDCARD;
                break;
            default:
                throw new IllegalArgumentException("Unexpected security subject type: " + thePermission.getSubjectType());
        }

        final PermissionObject theObject = mResourceFactory.createResource(thePermission.getResourceType(), encodePermissionName(thePermission.getResourceNames()));

        return mResourceFactory.createPermission(theSubject, thePermission.getActionType(), theObject);
    }

    /**
     * Example: the list sales, orders becomes 'sales\orders'.
     */
    private static String encodePermissionName(List<String> theNames) {
        return Joiner.on('\\').join(theNames);
    }

    /**
     * Inverse of encodePermissionName only for names without empty or padded parts; see SPLITTER.
     */
    private static List<String> decodePermissionName(String theName) {
        return SPLITTER.splitToList(theName);
    }


    // NON-VALIDATING versions below.  NOT TO BE USED OUTSIDE OF THIS CLASS!  Add the validation methods above

    private void add(final User theUser, final PasswordData thePwMetadata)
            throws SecurityManagerException, DrasatorSecurityException {
        // License rules come before any permission check: users must be editable, and the raw
        // count from the manager is compared with the limit. Example: limit 5 with 6 stored users
        // refuses; with 5 stored the add goes ahead.
        if (!mLicenseLimit.isUsersEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new users is not allowed by the license"));
        }
        int aUsersLimit = mLicenseLimit.getUsersLimit();
        if (aUsersLimit < mSystemSecurityManager.users().size()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Number of users exceeds the limit allowed by the license: " + aUsersLimit));
        }
        // Creating a user needs CREATE on the wildcard user; creating a superuser also needs a
        // superuser caller.
        ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardUser());

        if (theUser.isSuperUser()) {
            ShiroUtils.requireSuperuser();
        }

        // After the write the creator gets owner permissions on the new user; see
        // addOwnerPermissions.
        mSystemSecurityManager.add(theUser, thePwMetadata);
        addOwnerPermissions(theUser);
    }

    private void add(RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        // GRANT on the role comes first, then parity, then each permission the role carries, so
        // the caller must hold every right being handed over.
        ShiroUtils.require(ActionType.GRANT, theRoleAssignment.role());

        // if user to modify is a superuser, the current user must be a superuser
        requireSuperuserParity(theRoleAssignment.user());

        for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
            ShiroUtils.require(aPermission.action(), aPermission.object());
        }
        mSystemSecurityManager.add(theRoleAssignment);
    }

    /**
     * Replaces one ALL permission with one permission per other ActionType value, keeping subject
     * and object, so add stores one entry per concrete action.
     */
    private Stream<PermissionResource> expandActionTypes(PermissionResource thePermissionResource) {
        return Stream.of(ActionType.values())
                     .filter(t -> t != ActionType.ALL)
                     .map(t -> mResourceFactory.createPermission(thePermissionResource.subject(), t, thePermissionResource.object()));
    }

    private void add(final PermissionResource thePermission) throws DrasatorSecurityException, SecurityManagerException {
        // A single permission goes through the batch path and its checks.
        add(Stream.of(thePermission));
    }

    private void add(final Stream<PermissionResource> thePermissions) throws DrasatorSecurityException, SecurityManagerException {

        // peek runs during collect, so each expanded permission is checked (GRANT on its object,
        // then its own action) before the single batch write; the first refusal stops the collect
        // and nothing is written.
        List<PermissionResource> aResources = thePermissions.flatMap(p -> p.action() == ActionType.ALL ? expandActionTypes(p) : Stream.of(p))
                                                            .peek(p -> {
                                                                ShiroUtils.require(ActionType.GRANT, p.object());
                                                                ShiroUtils.require(p.action(), p.object());
                                                            })
                                                            .collect(Collectors.toList());

        mSystemSecurityManager.add(aResources);
    }

    @Override
    public void deletePermission(Permission thePermission) throws DrasatorSecurityException, SecurityManagerException {
        // Resolves wildcards against stored data, needs REVOKE on each match's object and deletes
        // all matches in one call. Unlike add, it does not require holding the action being
        // removed. SecurityManagerException is declared, so direct callers see it unwrapped.
        final PermissionResource aPermissionResource = createPermissionResource(thePermission);
        final Stream<PermissionResource> aCandidates = expandWildcards(aPermissionResource);

        List<PermissionResource> aToDelete = aCandidates.peek(r -> {
                                                            PermissionObject aPermissionToBeDeletedObject = r.object();
                                                            ShiroUtils.require(ActionType.REVOKE, aPermissionToBeDeletedObject);
                                                        })
                                                        .collect(Collectors.toList());
        mSystemSecurityManager.delete(aToDelete);
    }

    /**
     * Turns a permission with wildcard parts into the stored permissions it stands for: a '*'
     * subject (any case), ALL action, ALL resource type, or '*' resource name. With none of these
     * it returns the permission itself as the only candidate, whether or not it is stored.
     */
    private Stream<PermissionResource> expandWildcards(final PermissionResource thePerm) throws SecurityManagerException {
        final boolean allSubjects = thePerm.subject().name().equalsIgnoreCase("*");
        final boolean allActions = thePerm.action() == ActionType.ALL;
        final boolean allGenericsTypes = thePerm.object().type() == CoreResourceType.ALL;
        final boolean allResourceNames = thePerm.object().name().equals("*");

        // Example: subject '*' together with resource name '*' throws IllegalArgumentException
        // here.
        Preconditions.checkArgument(!allSubjects || !allResourceNames, "Both subject and resource name can't simultaneously be wildcards");

        if (!allSubjects && !allActions && !allGenericsTypes && !allResourceNames) {
            return Stream.of(thePerm);
        }

        final PermissionSubject aSubject = thePerm.subject();
        final PermissionObject aObject = thePerm.object();
        final ActionType aAction = thePerm.action();
        final Stream<PermissionResource> aCandidates;
        // A named subject limits candidates to its own permissions; with a wildcard subject
        // candidates come from the object side instead.
        if (!allSubjects) {
            aCandidates = mSystemSecurityManager.permissionsOf(aSubject).stream();
        }
        else if (aObject.name().charAt(aObject.name().length() - 1) == '\\') {
            final String aPrefix = aObject.name().substring(0, aObject.name().length() - 1);
            aCandidates = Streams.stream(mSystemSecurityManager.permissions())
                                 .filter((p) -> (p.object().name().equals(aPrefix) || p.object().name().startsWith(aObject.name())) &&
                                                (aObject.type() == CoreResourceType.ALL || aObject.type() == p.object().type()));
        }
        else {
            // Otherwise the manager's permissionsOver supplies the permissions on that object.
            aCandidates = mSystemSecurityManager.permissionsOver(aObject).stream();
        }

        // No further narrowing when action and type are both wildcards and either every resource
        // name or every subject is meant.
        if (allActions && allGenericsTypes && (allResourceNames || allSubjects)) {
            return aCandidates;
        }

        // Each part that isn't a wildcard must match exactly, except a resource name ending in the
        // separator, which was already matched by prefix above. The subject name comparison is
        // case-sensitive here, although the wildcard test above ignores case.
        return aCandidates.filter(p -> {
            if (!allSubjects && !p.subject().name().equals(aSubject.name())) {
                return false;
            }
            if (!allActions && p.action() != aAction) {
                return false;
            }
            if (!allGenericsTypes && p.object().type() != aObject.type()) {
                return false;
            }
            // Example: subject 'bob', action ALL, a fixed type and name 'x' keeps every action bob
            // holds on that type under name 'x' and drops bob's other names.
            return allResourceNames || p.object().name().equals(aObject.name()) || (allSubjects && aObject.name().endsWith("\\"));
        });
    }

    private void add(Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        // License rules first: roles must be editable at all.
        if (!mLicenseLimit.isRolesEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Adding new roles is not allowed by the license"));
        }

        // Unless the limit is Integer.MAX_VALUE it is compared with the stored count minus one.
        // Example: limit 5 refuses at 6 stored roles (5 <= 5) and allows at 5 (5 <= 4 is false).
        int mRolesLimit = mLicenseLimit.getRolesLimit();
        if ((mRolesLimit != Integer.MAX_VALUE) && (mRolesLimit <= mSystemSecurityManager.roles().size() - 1)) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Number of roles exceeds the limit allowed by the license: " + mRolesLimit));
        }

        // Then CREATE on the wildcard role, the write, and owner permissions for the creator.
        ShiroUtils.require(ActionType.CREATE, mResourceFactory.wildcardRole());
        mSystemSecurityManager.add(theRole);
        addOwnerPermissions(theRole);
    }

    /**
     * Gives the caller DELETE, WRITE, READ, GRANT and REVOKE on the new user or role; CREATE is
     * not among them.
     */
    private void addOwnerPermissions(PermissionObject theNewResource) throws SecurityManagerException, DrasatorSecurityException {
        // add the creating user as the owner
        addPermissionsToAuthenticatedUser(Arrays.asList(ActionType.DELETE, ActionType.WRITE, ActionType.READ, ActionType.GRANT, ActionType.REVOKE), theNewResource);
    }

    /**
     * Writes straight to the manager with no ShiroUtils check. Lists.transform is a lazy view, so
     * the factory builds each permission as the manager iterates the list.
     */
    private void addPermissionsToAuthenticatedUser(List<ActionType> theActions, PermissionObject thePermissionObject)
            throws SecurityManagerException, DrasatorSecurityException {
        final String authenticatedUser = ShiroUtils.getAuthenticatedUsername();
        try {
            final User subjectUser = mResourceFactory.createUser(authenticatedUser);
            mSystemSecurityManager.add(Lists.transform(theActions, aAction -> mResourceFactory.createPermission(subjectUser, aAction, thePermissionObject)));
        }
        catch (ResourceNotFoundException e) {
            // a missing user is tolerated only for the root superuser
            if (!ShiroUtils.isSuperUser() || !"root".equalsIgnoreCase(authenticatedUser)) {
                // Any other missing authenticated user is treated as impossible and raised as
                // AssertionError.
                throw new AssertionError(e);
            }
        }
        catch (DrasatorAuthorizationException | ResourceExistsException e) {
            // Authorization and already-exists failures while granting owner rights are likewise
            // treated as impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Holding a role is enough to read its permissions; READ on the role is needed only otherwise,
     * and any other subject always needs READ. Example: a caller assigned 'analyst' reads the
     * permissions of 'analyst' without READ on it.
     */
    private ImmutableCollection<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
        final User aCurrentUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());

        if (theSubject.type() == CoreResourceType.ROLE) {
            // If the current user has the specified role, then allow read operations to the role's permissions.
            if (!mSystemSecurityManager.roleAssignmentExists(mResourceFactory.createRoleAssignment(aCurrentUser, (Role) theSubject))) {
                ShiroUtils.require(ActionType.READ, theSubject);
            }
        }
        else {
            ShiroUtils.require(ActionType.READ, theSubject);
        }

        return mSystemSecurityManager.permissionsOf(theSubject);
    }

    private ImmutableCollection<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
        // The '*' role is dropped by name so it never shows in listings. The full set is built
        // before the superuser test because the non-superuser path also needs it to expand '*'
        // grants.
        final ImmutableSet<Role> allRoles = mSystemSecurityManager.roles().stream().filter(role -> !role.name().equals("*")).collect(ImmutableCollectors.toSet());

        try {
            // A superuser sees every role; for anyone else requireSuperuser throws
            // DrasatorAuthorizationException and the catch builds the narrower set.
            ShiroUtils.requireSuperuser();
            return allRoles;
        }
        catch (DrasatorAuthorizationException e) {
            final User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
            final ImmutableSet.Builder<Role> builder = ImmutableSet.builder();

            try {
                for (RoleAssignment aRoleAssignment : mSystemSecurityManager.roleAssignments(subjectUser)) {
                    builder.add(aRoleAssignment.role());
                }

                // Adds roles the caller may read: objects of READ or ALL permissions whose type is
                // ROLE or ALL. An object named '*' brings in every role; any other object is cast
                // to Role.
                mSystemSecurityManager.effectiveUserPermissions(subjectUser)
                                      .stream()
                                      .filter(thePermissionResource -> thePermissionResource.action() == ActionType.READ || thePermissionResource.action() == ActionType.ALL)
                                      .map(PermissionResource::object)
                                      .filter(thePermissionObject -> thePermissionObject.type() == CoreResourceType.ROLE || thePermissionObject.type() == CoreResourceType.ALL)
                                      .flatMap(thePermissionObject -> thePermissionObject.name().equals("*") ?
                                                                      allRoles.stream() :
                                                                      Stream.of((Role) thePermissionObject))
                                      .forEach(builder::add);

                return builder.build();
            }
            catch (ResourceNotFoundException e1) {
                // The caller's own user record not being found is raised as an illegal state, not
                // a not-found error.
                throw new IllegalStateException(e1);
            }
        }
    }

    private ImmutableCollection<PermissionResource> effectiveUserPermissions(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // READ on the user comes before the effective permissions are read.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.effectiveUserPermissions(theUser);
    }

    private void delete(final Role theRole, boolean force)
            throws SecurityManagerException, DrasatorSecurityException {

        // Deleting a role checks only editability, not the count; DELETE on the role is then
        // required and force is passed through unchanged.
        if (!mLicenseLimit.isRolesEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting roles not allowed by the license"));
        }
        ShiroUtils.require(ActionType.DELETE, theRole);
        mSystemSecurityManager.delete(theRole, force);
    }

    private ImmutableCollection<RoleAssignment> roleAssignments(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
        // READ on the role, for getUsersWithRole.
        ShiroUtils.require(ActionType.READ, theRole);
        return mSystemSecurityManager.roleAssignments(theRole);
    }

    private ImmutableCollection<RoleAssignment> roleAssignments(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // READ on the user, for getUserRoles; setUserRoles reads assignments directly instead.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.roleAssignments(theUser);
    }

    private void setSuperuser(final User theUser, boolean theSuperuser)
            throws SecurityManagerException, DrasatorSecurityException {
        // Only a superuser may change the flag, and demoting the last enabled superuser is
        // refused; promotion has no such guard.
        ShiroUtils.requireSuperuser();

        if (!theSuperuser && isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be converted into a regular user.");
        }

        mSystemSecurityManager.setSuperuser(theUser, theSuperuser);
    }

    /**
     * Counts superusers that are enabled and have a non-empty encrypted password, skipping the
     * wildcard user, and returns true only when exactly one exists and it is theUser. Example:
     * theUser plus another such superuser gives false; theUser without a password and one other
     * such superuser also gives false.
     */
    private boolean isOnlyEnabledSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        Preconditions.checkNotNull(theUser);

        if (!mSystemSecurityManager.isSuperUser(theUser)) {
            return false;
        }

        // search for other enabled superusers
        // (enabled superusers will have login credentials)
        final Collection<User> superusers = Sets.newHashSet();

        // ImmutableList.copyOf takes a snapshot of the filtered users before the per-user calls to
        // the manager.
        for (User aUser : ImmutableList.copyOf(Iterables.filter(mSystemSecurityManager.users(), Predicates.not(Predicates.equalTo(mResourceFactory.wildcardUser()))))) {
            if (mSystemSecurityManager.isSuperUser(aUser)
                                      && mSystemSecurityManager.isUserEnabled(aUser)
                                      && !Strings.isNullOrEmpty(mSystemSecurityManager.encryptedPassword(aUser))) {
                superusers.add(aUser);
            }
        }

        return superusers.size() == 1 && superusers.contains(theUser);
    }

    private void delete(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
        // Same checks as add(RoleAssignment) with REVOKE in place of GRANT; the caller must hold
        // every permission of the role being removed.
        ShiroUtils.require(ActionType.REVOKE, theRoleAssignment.role());

        // if user to modify is a superuser, the current user must be a superuser
        requireSuperuserParity(theRoleAssignment.user());

        for (PermissionResource aPermission : mSystemSecurityManager.permissionsOf(theRoleAssignment.role())) {
            ShiroUtils.require(aPermission.action(), aPermission.object());
        }

        mSystemSecurityManager.delete(theRoleAssignment);
    }

    private void delete(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // Order: license editability, DELETE on the user, superuser parity, then the
        // last-superuser guard, all before the delete.
        if (!mLicenseLimit.isUsersEditable()) {
            throw new DrasatorSecurityException(new DrasatorLicenseException("Deleting users not allowed by the license"));
        }
        ShiroUtils.require(ActionType.DELETE, theUser);

        // if user to modify is a superuser, the current user must be a superuser
        requireSuperuserParity(theUser);

        if (isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be deleted");
        }

        mSystemSecurityManager.delete(theUser);
    }

    private ImmutableCollection<User> users() throws SecurityManagerException, DrasatorSecurityException {
        // The '*' user is dropped by name; the full set is also needed below to expand '*' grants
        // for non-superusers.
        final ImmutableSet<User> allUsers = mSystemSecurityManager.users()
                                                                  .stream()
                                                                  .filter(theUser -> !theUser.name().equals("*"))
                                                                  .collect(ImmutableCollectors.toSet());
        try {
            ShiroUtils.requireSuperuser();
            return allUsers;
        }
        catch (DrasatorAuthorizationException e) {
            // A non-superuser always sees themselves, plus users reached through READ or ALL
            // permissions on USER or ALL objects; '*' expands to every user, and other objects are
            // cast to User.
            final User subjectUser = mResourceFactory.createUser(ShiroUtils.getAuthenticatedUsername());
            Set<User> aUsers = Sets.newHashSet(subjectUser);
            mSystemSecurityManager.effectiveUserPermissions(subjectUser)
                                  .stream()
                                  .filter(thePermissionResource -> thePermissionResource.action() == ActionType.READ || thePermissionResource.action() == ActionType.ALL)
                                  .map(PermissionResource::object)
                                  .filter(thePermissionObject -> thePermissionObject.type() == CoreResourceType.USER || thePermissionObject.type() == CoreResourceType.ALL)
                                  .flatMap(thePermissionObject -> thePermissionObject.name().equals("*") ?
                                                                  allUsers.stream() :
                                                                  Stream.of((User) thePermissionObject))
                                  .forEach(aUsers::add);

            return ImmutableSet.copyOf(aUsers);
        }
    }

    private void setPassword(final User theUser, final char[] theCurrentPassword, final PasswordData thePwMetadata)
            throws SecurityManagerException, DrasatorSecurityException {
        // WRITE on the user and superuser parity come first. Then a superuser caller may set any
        // password, while others must give the target's correct current password or get
        // DrasatorAuthenticationException.
        ShiroUtils.require(ActionType.WRITE, theUser);

        // if user to modify is a superuser, the current user must be a superuser
        requireSuperuserParity(theUser);

        // require superuser or correct password
        if (!ShiroUtils.isSuperUser()
            && !mSystemSecurityManager.verifyPassword(theUser, theCurrentPassword)) {
            throw new DrasatorAuthenticationException();
        }

        mSystemSecurityManager.setPassword(theUser, thePwMetadata);
    }

    private boolean isSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        // The public isSuperUser(String) reaches the manager only through this READ check.
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.isSuperUser(theUser);
    }

    private boolean isUserEnabled(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        ShiroUtils.require(ActionType.READ, theUser);
        return mSystemSecurityManager.isUserEnabled(theUser);
    }

    private void setUserEnabled(final User theUser, final boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
        // Enabling needs only WRITE and parity; just disabling runs the last-superuser count.
        ShiroUtils.require(ActionType.WRITE, theUser);

        // if user to modify is a superuser, the current user must be a superuser
        requireSuperuserParity(theUser);

        if (!theEnabled && isOnlyEnabledSuperUser(theUser)) {
            throw new OperationNotSupportedException("The last super user cannot be disabled.");
        }

        mSystemSecurityManager.setUserEnabled(theUser, theEnabled);
    }

    private boolean isUserAutoCreated(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
        ShiroUtils.require(ActionType.READ, theUser);

        return mSystemSecurityManager.isUserAutoCreated(theUser);
    }

    /**
     * The username is validated against the configured pattern before anything else. Listed
     * exception subtypes pass through unchanged. Any other DrasatorException, including license
     * refusals, is wrapped as DrasatorAuthorizationException.
     */
    @Override
    public void addUser(String theUsername, boolean theSuperuser, PasswordData thePwMetadata) {
        // verify valid username
        Names.assertValidUserName(theUsername, mValidUsernamePattern);

        // create user
        final User aUser = mResourceFactory.createUser(theUsername, true, theSuperuser);
        try {
            // Applies license limits, CREATE on the wildcard user and, for a superuser, a
            // superuser caller, then stores the user and grants owner permissions.
            add(aUser, thePwMetadata);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
        catch (DrasatorException e) {
            Throwables.throwIfInstanceOf(e, ResourceExistsException.class);
            Throwables.throwIfInstanceOf(e, ResourceNotFoundException.class);
            Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
            Throwables.throwIfInstanceOf(e, IllegalPasswordException.class);
            Throwables.throwIfInstanceOf(e, OperationNotSupportedException.class);
            throw new DrasatorAuthorizationException(e);
        }
    }

    @Override
    public void changeUserPassword(String theUsername, char[] theCurrentPassword, PasswordData thePwMetadata) {
        // Built outside the try, so createUser failures pass unwrapped;
        // DrasatorAuthenticationException from a wrong current password propagates as is.
        User theUser = mResourceFactory.createUser(theUsername);

        try {
            setPassword(theUser, theCurrentPassword, thePwMetadata);
        }
        catch (SecurityManagerException e) {
            throw new DrasatorAuthorizationException(e);
        }
    }
}
