package com.selrobex.drasator.security.token;

import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A wrapper structure that contains the outcome of the JWT validation. We will get the username and optionally a list of associated groups.
 * The list of groups can be used to construct the roles of the user.
 */
public class JwtAuthRequest {

    /**
     * the identifier as found in the JWT and what we will use as our username
     */
    private final String mRequestedSubject;

    /**
     * an optional list of groups extracted from the JWT to be used as roles
     */
    private final ImmutableSet<String> mRequestedGroups;

    /**
     * The location where the roles will be extracted from, either JWT or Azure
     */
    private final JwtTokenManagerImpl.RoleMappingSource mRoleMappingSource;

    /**
     * indicates whether we should automatically add the user to Drasator
     */
    private final boolean mAutoAddUser;

    /**
     * indicates whether this user should be flag as superuser
     */
    private final boolean mSuperuser;

    /**
     * the permission needed in the OBO request
     */
    private final String mAzureGraphPermission;

    /**
     * the prefix of groups that will be mapped to Drasator roles, only needed for the Azure case
     */
    private final String mGroupPrefix;

    /**
     * optional, the encoded token is only needed if we map roles from Azure
     */
    private final String mToken;

    /**
     * @param subject           identifier for this user as read from the JWT
     * @param groups            optional list of groups
     * @param autoAddUser       whether the user should be automatically added if it doesn't exist
     * @param superuserGroup    the config parameter that specifies which "group" will imply superuser status
     * @param roleMappingSource where the roles will be mapped
     * @param azureGraphPermission the graph permission
     * @param groupPrefix the prefix for the Azure groups
     * @param token the JWT token as recorded in the Shiro request
     */
    JwtAuthRequest(final String subject, final ImmutableSet<String> groups, final boolean autoAddUser, final String superuserGroup, final JwtTokenManagerImpl.RoleMappingSource roleMappingSource, final String azureGraphPermission, final String groupPrefix, final String token) {
        // the group implying superuser status is removed from the groups and sets the superuser flag instead
        this(subject,
                superuserGroup == null
                        ? groups
                        : ImmutableSet.copyOf(groups.stream().filter(g -> !superuserGroup.equals(g)).collect(Collectors.toSet())),
                autoAddUser, superuserGroup != null && groups.contains(superuserGroup),
                roleMappingSource,
                azureGraphPermission,
                groupPrefix,
                token);
    }

    /**
     * @param subject           identifier for this user as read from the JWT
     * @param groups            optional list of groups
     * @param autoAddUser       whether the user should be automatically added if it doesn't exist
     * @param isSuperuser       whether this user can be sure to be superuser
     * @param roleMappingSource where the roles will be mapped
     * @param azureGraphPermission the graph permission
     * @param groupPrefix the prefix for the Azure groups
     * @param token the JWT token as recorded in the Shiro request
     */
    JwtAuthRequest(final String subject, final ImmutableSet<String> groups, final boolean autoAddUser, final boolean isSuperuser, final JwtTokenManagerImpl.RoleMappingSource roleMappingSource, final String azureGraphPermission, final String groupPrefix, final String token) {
        // Stores the values exactly as given. When built through the superuser-group constructor,
        // the superuser group has already been taken out of the groups. For example, groups
        // {admins, readers} with superuserGroup "admins" leave {readers} and set superuser to
        // true. A null superuserGroup leaves the groups untouched and sets superuser to false.
        mRequestedSubject = subject;
        // TokenSystemSecurityManager iterates over this set for the current user, so it is
        // expected to be non-null and possibly empty.
        mRequestedGroups = groups;
        mAutoAddUser = autoAddUser;
        mSuperuser = isSuperuser;
        mRoleMappingSource = roleMappingSource;
        mAzureGraphPermission = azureGraphPermission;
        mGroupPrefix = groupPrefix;
        // The encoded token is kept so AzureBasedRoleMapper can exchange it for an on-behalf-of
        // token. It is not part of toString.
        mToken = token;
    }

    /**
     * Returns the requested user if valid.
     * @return username
     */
    public String getRequestedSubject() {
        return mRequestedSubject;
    }

    /**
     * Returns an optional list of groups.
     * @return list of group names
     */
    public ImmutableSet<String> getRequestedGroups() {
        // When the superuser-group constructor was used, this set never contains that group.
        // Superuser status is carried by isSuperuser instead.
        return mRequestedGroups;
    }

    /**
     * Returns where the roles will be mapped.
     * @return either RoleMappingSource.JWT or RoleMappingSource.AZURE
     */
    public JwtTokenManagerImpl.RoleMappingSource getRoleMappingSource() {
        return mRoleMappingSource;
    }

    /**
     * Returns whether this request will allow automatic user creation.
     * @return true or false
     */
    public boolean isAutoAddUser() {
        return mAutoAddUser;
    }

    /**
     * whether this user can be sure to be superuser
     * @return true or false
     */
    public boolean isSuperuser() {
        // TokenSystemSecurityManager.isSuperUser returns true whenever this is set for the current
        // subject, whatever the stored Drasator flag says.
        return mSuperuser;
    }

    /**
     * The Azure Graph permission needed for the OBO call.
     * @return the permission
     */
    public String getAzureGraphPermission() {
        return mAzureGraphPermission;
    }

    /**
     * Returns the prefix used for the Azure roles/groups.
     * @return the prefix
     */
    public String getGroupPrefix() {
        return mGroupPrefix;
    }

    /**
     * Returns the token associated with this request.
     * @return the token
     */
    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // Only the subject is returned, so logging this request shows the username and never the
        // token or groups.
        return mRequestedSubject;
    }
}
