/*
 * Shiro realm that authenticates bearer header tokens and authorizes the users behind them.
 * Authentication validates the token through the ApiTokenManager and maps the token's groups to
 * existing system roles, either directly or through an Azure group mapper. It then optionally
 * auto-adds an unknown user, merges in local role assignments, and stores the result as a
 * JwtAuthRequest principal under this realm's name. Authorization reads that principal back and
 * grants either the superuser permission or the user's effective permissions. The first call into
 * either path schedules a Quartz job, at most once per realm instance, and that job calls back
 * into deleteAutoCreatedUsers.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.HeaderKeyToken;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserManager;

import java.text.ParseException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Provider;

public class ApiTokenRealm extends AuthorizingRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiTokenRealm.class);

    /**
     * Also the realm name under which the accepted principal is stored and later looked up with
     * fromRealm.
     */
    public static final String NAME = "api-token-realm";
    /**
     * Compared case-insensitively in supports, so a header named Bearer matches as well.
     */
    public static final String HEADER = "bearer";

    /**
     * Keys used to pass the kernel and this realm to the cleaner job through its JobDataMap.
     */
    static final String KERNEL_MAP_NAME = "kernel";
    static final String REALM_MAP_NAME =  "token.realm";
    protected final ApiTokenManager mTokenManager;
    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;
    private final Provider<Scheduler> mSchedulerProvider;
    private final Kernel mKernel;
    /**
     * getAndSet flips this to true on the first authentication or authorization call, so only one
     * caller attempts scheduling even under concurrency. It stays true when scheduling is skipped
     * or fails, so no retry happens.
     */
    private final AtomicBoolean mCleanerScheduled = new AtomicBoolean(false);

    public ApiTokenRealm(ApiTokenManager theTokenManager,
                         SystemSecurityManager theSystemSecurityManagerFactory,
                         SecurityResourceFactory theResourceFactory,
                         Provider<Scheduler> theSchedulerProvider,
                         Kernel theKernel) {
        // The allow-all matcher accepts whatever info doGetAuthenticationInfo returns, so
        // accepting a token rests entirely on the validation and checks done there.
        super(null, new AllowAllCredentialsMatcher());

        mTokenManager = theTokenManager;
        mSystemSecurityManager = theSystemSecurityManagerFactory;
        mResourceFactory = theResourceFactory;
        mSchedulerProvider = theSchedulerProvider;
        mKernel = theKernel;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Only a HeaderKeyToken whose header name is bearer is routed to this realm; Shiro skips
        // it for any other token.
        if (token instanceof HeaderKeyToken) {
            HeaderKeyToken headerToken = (HeaderKeyToken) token;
            LOGGER.debug("Matching the token of prefix {}", headerToken.getHeaderName());
            return HEADER.equalsIgnoreCase(headerToken.getHeaderName());
        }
        else {
            return false;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        scheduleCleanerIfNeeded();
        if (token instanceof HeaderKeyToken) {

            HeaderKeyToken aIncomingToken = (HeaderKeyToken) token;
            // The raw header value is the credential. Validation yields the requested subject, the
            // groups, the auto-add and superuser flags and the role mapping settings used below.
            final JwtAuthRequest jwtReq = mTokenManager.validateToken((String)aIncomingToken.getCredentials());

            SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();
            try {

                // Set once at least one role comes from the token. Used below to refuse
                // auto-created users who have no mapped role.
                boolean mappedRolesFound = false;
                // get the current set of assignable roles in the system.
                final Set<String> existingRoles = mSystemSecurityManager.roles().stream()
                                                             .map(NamedResource::name)
                                                             .collect(Collectors.toSet());

                final ImmutableSet.Builder<String> mappedRolesBuilder = ImmutableSet.builder();
                // if we are using the token's groups then map them to existing roles
                JwtTokenManagerImpl.RoleMappingSource roleMappingSource = jwtReq.getRoleMappingSource();
                // A null mapping source falls back to using the token's groups directly. Example:
                // token groups [admin, viewer] with system roles {admin, ops} map to admin only,
                // and viewer is just logged.
                if (roleMappingSource == null || roleMappingSource == JwtTokenManagerImpl.RoleMappingSource.token) {
                    // if we find roles that match groups we take them otherwise ignore them.
                    for (String reqRole : jwtReq.getRequestedGroups()) {
                        if (existingRoles.contains(reqRole)) {
                            LOGGER.debug("User {} is given role {} from JWT", jwtReq.getRequestedSubject(), reqRole);
                            mappedRolesBuilder.add(reqRole);
                            mappedRolesFound = true;
                        }
                        else {
                            LOGGER.debug("User {} requested group {} but a role by that name does not exist.", jwtReq.getRequestedSubject(), reqRole);
                        }
                    }
                }
                else if (jwtReq.getRoleMappingSource() == JwtTokenManagerImpl.RoleMappingSource.azure_groups) {
                    // Azure mode hands the group-to-role mapping to AzureBasedRoleMapper, limited
                    // to existing roles and the token's group prefix. Any other mapping source
                    // adds no roles from the token.
                    final Set<String> rolesFromAzure = new AzureBasedRoleMapper(mTokenManager, existingRoles, jwtReq.getGroupPrefix()).getRolesFromGroups(jwtReq);
                    mappedRolesBuilder.addAll(rolesFromAzure);
                    mappedRolesFound = !rolesFromAzure.isEmpty();
                }

                final User theUser = mResourceFactory.createUser(jwtReq.getRequestedSubject());

                // An unknown user is either added with an empty password and NO_TIME_STAMP,
                // through executeAsSuperUser rather than as the caller, or rejected with
                // UnknownAccountException.
                if (!mSystemSecurityManager.userExists(theUser)) {
                    if (jwtReq.isAutoAddUser()) {
                        LOGGER.debug("JWT user {} did not exist adding it with no roles", theUser.name());
                        final PasswordData aPasswordData = new PasswordData("", "", AuthenticationManager.NO_TIME_STAMP);
                        ShiroUtils.executeAsSuperUser(mKernel.getSecurityManager(),
                                                      () -> mKernel.getUserManager().addUser(theUser.name(), false, aPasswordData));
                    }
                    else {
                        throw new UnknownAccountException(String.format("The user %s does not exist and the system is not configured to add them", theUser.name()));
                    }
                }

                // an empty password marks a user that was auto-created from a token
                boolean autoCreated = false;
                // A null or empty stored password marks the user as auto-created, matching the
                // empty password given when adding. If the security manager cannot report
                // passwords, autoCreated stays false.
                try {
                    String bcryptPassword = mSystemSecurityManager.encryptedPassword(theUser);
                    if (bcryptPassword == null || bcryptPassword.equals("")) {
                        autoCreated = true;
                    }
                }
                catch (UnsupportedOperationException ex) {
                    LOGGER.debug("failed to get a sha1 password for the user", ex);
                }

                // An auto-created user needs at least one role mapped from the token unless the
                // token marks a superuser; local assignments merged later do not count here. A
                // user with a real password skips this rule and only has to be enabled.
                if (!mappedRolesFound && !jwtReq.isSuperuser() && autoCreated) {
                    LOGGER.debug("JWT user {} has no mapped roles", theUser.name());
                    throw new UnknownAccountException(String.format("The user %s has no mapped groups", theUser.name()));
                }
                else if (!mSystemSecurityManager.isUserEnabled(theUser)) {
                    throw new DisabledAccountException("The account is disabled: " + jwtReq.getRequestedSubject());
                }
                // do we have a local role assignment for the user already?
                final ImmutableSet<RoleAssignment> systemRoles = mSystemSecurityManager.roleAssignments(theUser);
                // Local assignments are added to the token roles. The ImmutableSet builder drops
                // duplicates, so a role from both sources appears once.
                if (systemRoles != null && !systemRoles.isEmpty()) {
                    LOGGER.debug("JWT user {} has existing roles merging them in", theUser.name());
                    for (RoleAssignment ra : systemRoles) {
                        LOGGER.debug("JWT user {} is given role {}", theUser.name(), ra.role().name());
                        mappedRolesBuilder.add(ra.role().name());
                    }
                }

                // Carries the merged role set together with the validated request's subject,
                // flags, mapping settings and token.
                final JwtAuthRequest acceptedCreds =
                        new JwtAuthRequest(jwtReq.getRequestedSubject(),
                                           mappedRolesBuilder.build(),
                                           jwtReq.isAutoAddUser(),
                                           jwtReq.isSuperuser(),
                                           jwtReq.getRoleMappingSource(),
                                           jwtReq.getAzureGraphPermission(),
                                           jwtReq.getGroupPrefix(),
                                           jwtReq.getToken());

                // we add the accepted credentials with the mapped roles as principal
                SimplePrincipalCollection principals = new SimplePrincipalCollection();
                // Stored under NAME so doGetAuthorizationInfo can find it again with fromRealm.
                principals.add(acceptedCreds, NAME);
                result.setPrincipals(principals);
                return result;
            }
            catch (DrasatorSecurityException | SecurityManagerException e) {
                // Security manager failures surface as a Shiro AuthenticationException with the
                // original cause kept.
                throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
            }
        }
        else {
            // Returning null tells Shiro this realm has no account for the token.
            return null;
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        scheduleCleanerIfNeeded();
        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        // 1. get the principals from this realm only
        Collection<?> apiPrincipals = principals.fromRealm(NAME);
        // Principals recorded by other realms are not handled here; returning null contributes no
        // authorization info from this realm.
        if (apiPrincipals.isEmpty()) {
            return null;
        }
        else {
            // since we as the only principal are ignoring
            // all but the first mapped principal
            // that we recorded we check it for roles.
            final JwtAuthRequest jwtReq = (JwtAuthRequest) apiPrincipals.stream().findFirst().get();

            try {
                final User aUser = mResourceFactory.createUser(jwtReq.getRequestedSubject());
                // A superuser gets only the single SU permission and an enabled user gets their
                // effective permissions. A disabled account is refused even though it
                // authenticated earlier.
                if (mSystemSecurityManager.isSuperUser(aUser)) {
                    result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
                }
                else if (mSystemSecurityManager.isUserEnabled(aUser)) {
                    result.setObjectPermissions((Set) mSystemSecurityManager.effectiveUserPermissions(aUser));
                }
                else {
                    throw new DisabledAccountException("The account is disabled: " + jwtReq.getRequestedSubject());
                }
                return result;
            }
            catch (DrasatorSecurityException | SecurityManagerException e) {
                throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
            }
        }
    }

    /**
     * If the JWT Feature includes the ability to auto remove OAuth created users then this schedules that
     * clean up job.
     */
    private void scheduleCleanerIfNeeded() {
        if (! mCleanerScheduled.getAndSet(true)) {
            // Scheduling also needs a provider that returns a scheduler. Otherwise nothing is
            // scheduled, and the flag set above prevents any later attempt.
            if (mSchedulerProvider != null && mSchedulerProvider.get() != null) {
                try {
                    scheduleOAuthCleaner(mSchedulerProvider.get());
                }
                catch (SchedulerException | ParseException e) {
                    LOGGER.error("There was a problem scheduling the OAuth auto-created user cleaner.", e);
                }
            }
        }
    }

    /**
     * Schedule a job to delete all users that were auto created via a JWT token
     *
     * @param theScheduler the scheduler to register the job with
     * @throws SchedulerException if the job cannot be scheduled
     * @throws ParseException if the configured cron schedule is invalid
     */
    private void scheduleOAuthCleaner(Scheduler theScheduler) throws SchedulerException, ParseException {
        String aName = "OAuthAutoCreatedUserCleaner";
        String autoDeleteUsersSchedule = mTokenManager.getAutoDeleteUsersSchedule();
        // A null or blank schedule means no cleaner job. An invalid expression throws
        // ParseException, which the caller logs.
        if (autoDeleteUsersSchedule != null && !autoDeleteUsersSchedule.trim().isEmpty()) {
            CronExpression aCronExpression = new CronExpression(autoDeleteUsersSchedule);

            // Job and trigger are both named from the current time in milliseconds, within the
            // OAuthAutoCreatedUserCleaner group.
            JobDetail aJob = JobBuilder.newJob(JwtAutoCreatedUserCleaner.class)
                                       .withIdentity("job:" + System.currentTimeMillis(), aName).build();
            // The job gets the kernel and this realm through its data map, under the keys declared
            // above.
            aJob.getJobDataMap().put(KERNEL_MAP_NAME, mKernel);
            aJob.getJobDataMap().put(REALM_MAP_NAME, this);

            Trigger aJobTrigger = TriggerBuilder.newTrigger()
                                                .withIdentity("trigger:" + System.currentTimeMillis(), aName)
                                                .withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression))
                                                .forJob(aJob).build();
            theScheduler.scheduleJob(aJob, aJobTrigger);
        }
    }

    /**
     * Deletes every user the UserManager reports as auto-created. A user that is not found while
     * being checked or deleted is logged and skipped, so the remaining users are still processed.
     */
    void deleteAutoCreatedUsers() {
        final UserManager userManager = mKernel.getUserManager();
        final Collection<String> allUserNames = userManager.getAllUsers();
        for (final String userName : allUserNames) {
            try {
                if (userManager.isUserAutoCreated(userName)) {
                    userManager.deleteUser(userName);
                }
            }
            catch (ResourceNotFoundException e) {
                LOGGER.warn("User not found: " + userName, e);
            }
        }
    }
}
