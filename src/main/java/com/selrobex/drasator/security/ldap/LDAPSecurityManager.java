/*
 * Turns configured LDAP groups into Drasator users, role assignments and superusers, and keeps the
 * result as one immutable snapshot that is rebuilt once its expiry time has passed. The
 * constructor builds a JNDI environment from the configuration. The manager counts as enabled only
 * when a provider URL is set, and only then does it read the other options and load the first
 * snapshot through reset and refresh. refresh queries the members of every mapped group, plus the
 * superuser group, and publishes a new Refreshables through a volatile field. Most lookups first
 * call a refresh-if-expired helper; roles, isEnabled, dispose and getCacheExpirationTime do not.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.User;
import com.drasator.stark.IRI;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * LDAP security manager.
 */
@Singleton
public final class LDAPSecurityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LDAPSecurityManager.class);

    // To limit # of users written to debug logs
    private static final int MAX_USERS_TO_LOG = 20;


    /// Immutables

    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * Read again by every reset, so changed options take effect only on the next reset.
     */
    private final DrasatorConfiguration mConfig;

    // Name of the Drasator superusers group if it is set
    private String mSuperusersGroup;

    // Filter on LDAP object classes when searching for users
    private String mUserClassFilter;

    // Filter on LDAP object classes when searching for groups
    private String mGroupClassFilter;

    // If nested groups should be ignored
    private boolean mIgnoreNestedGroups;

    // The name of the LDAP attribute for user name.
    private String mUserNameAttribute;

    /**
     * Attribute names that LDAPUtils.getGroupMembers uses to find a group's members.
     */
    private List<String> mMemberAttributes;

    /**
     * DN templates for users.
     * <p>
     * Order is significant, will try in order.
     */
    private LinkedHashMap<String, String> mUserDnTemplates;

    // Role -> group mappings
    private Multimap<String, String> mRoleMappings;

    /**
     * Calculated in {@link #LDAPSecurityManager}.
     */
    private final Hashtable<String, String> mEnv = new Hashtable<>();

    /**
     * {@code true} if LDAP group integration is configured. Calculated in constructor
     * and not modified.
     */
    private final boolean mIsEnabled;

    /// Mutables

    private volatile Refreshables mRefreshables = new Refreshables();

    // Not refreshed (Roles in LDAP, if any, do not affect the set of roles)
    private ImmutableSet<Role> mRolesSet;

    /// Tunables

    // Interval (in ms) between invalidation of cache (user -> LDAP attributes mappings) (refreshes requested after this point)
    private long mCacheInvalidationInterval;

    // Cache expiration time
    private long mCacheExpirationTime;

    /**
     * Constructor.
     */
    @Inject
    public LDAPSecurityManager(final SecurityResourceFactory theResourceFactory,
                               final DrasatorConfiguration theConfig)
            throws SecurityManagerException {

        // Both fields must be set before putNonNullConfig runs, because it reads mConfig.
        mSecurityResourceFactory = theResourceFactory;
        mConfig = theConfig;

        // The provider URL goes in first because its presence alone decides mIsEnabled.
        putNonNullConfig(Context.PROVIDER_URL, LDAPSecurityOptions.PROVIDER_URL);
        mIsEnabled = mEnv.containsKey(Context.PROVIDER_URL);
        // When disabled, reset is never called: the option fields stay null, roles() returns null
        // and the snapshot stays empty.
        if (mIsEnabled) {
            putNonNullConfig(Context.INITIAL_CONTEXT_FACTORY, LDAPSecurityOptions.INITIAL_CONTEXT_FACTORY);
            putNonNullConfig(Context.SECURITY_AUTHENTICATION, LDAPSecurityOptions.SECURITY_AUTHENTICATION);
            putNonNullConfig(Context.SECURITY_PRINCIPAL, LDAPSecurityOptions.SECURITY_PRINCIPAL);
            putNonNullConfig(Context.SECURITY_CREDENTIALS, LDAPSecurityOptions.SECURITY_CREDENTIALS);

            reset();
        }

        // Only a sample of the user map is logged, so a large directory cannot flood the debug
        // log.
        if (LOGGER.isDebugEnabled()) {
            final Map<String, String> firstFewUsers = getUserToLdapMapSample(mRefreshables.mUserToLdapMap);
            LOGGER.debug("LDAP initialized: {" +
                        "\nenabled = " + this.mIsEnabled +
                        ",\nsuperUserGroup = " + this.mSuperusersGroup +
                        ",\nuserClassFilter = " + this.mUserClassFilter +
                        ",\ngroupClassFilter = " + this.mGroupClassFilter +
                        ",\nmemberAttributes = " + this.mMemberAttributes +
                        ",\nuserDnTemplates = " + this.mUserDnTemplates +
                        ",\nuserNameAttribute = " + this.mUserNameAttribute +
                        ",\nroleMappings = " + this.mRoleMappings +
                        ",\nroles = " + this.mRolesSet +
                        ",\nuserMap " + ((mRefreshables.mUserToLdapMap.size() > MAX_USERS_TO_LOG)
                                ? ("(sample) = ") : ("= ")) + firstFewUsers +
                        "}");
        }
    }

    /**
     * Reset.
     *
     * @throws SecurityManagerException upon security manager instantiation error
     */
    void reset()
            throws SecurityManagerException{

        // mRoleMappings must be loaded before getRolesSet and refresh below, since both read it.
        mUserDnTemplates = LDAPSecurityOptions.getUserDnTemplatesMap(mConfig);
        mRoleMappings = LDAPSecurityOptions.getRoleMappings(mConfig);
        mMemberAttributes = LDAPSecurityOptions.getMemberAttributes(mConfig);
        mUserClassFilter = LDAPSecurityOptions.getUserClassFilter(mConfig);
        mGroupClassFilter = LDAPSecurityOptions.getGroupClassFilter(mConfig);
        mSuperusersGroup = LDAPSecurityOptions.getSuperuserGroup(mConfig);
        // The configured duration is stored in milliseconds to match System.currentTimeMillis in
        // the expiry check.
        mCacheInvalidationInterval = LDAPSecurityOptions.getCacheInvalidateTime(mConfig).getMillis();
        mIgnoreNestedGroups = LDAPSecurityOptions.getGroupsIgnoreNested(mConfig);
        mUserNameAttribute = LDAPSecurityOptions.getUserNameAttribute(mConfig);

        mRolesSet = getRolesSet();

        // fill up the user maps in order to be loud on errors at initialization time
        refresh();
    }

    /**
     * Sample start of the given map in order to limit # log messages to the debug log.
     *
     * @param userMap potentially large (mapping user principals to their LDAP DNs or to other information that is linked to those) user map
     *
     * @return map not exceeding {@link #MAX_USERS_TO_LOG} in size
     */
    private Map<String, String> getUserToLdapMapSample(final Map<String, String> userMap) {
        // A map with at most MAX_USERS_TO_LOG entries is returned as is, not copied.
        Map<String, String> ret = userMap; // sample below

        // For example, 50 entries give a new map holding the first 20 in the source map's
        // iteration order; the loop cannot run out because size is known to exceed 20.
        if (userMap.size() > MAX_USERS_TO_LOG) {
            ret = Maps.newHashMap();
            final Iterator<Map.Entry<String, String>> userMapIterator = userMap.entrySet().iterator();
            for (int i = 0; i < MAX_USERS_TO_LOG; i++) {
                final Map.Entry<String, String> entry = userMapIterator.next();
                ret.put(entry.getKey(), entry.getValue());
            }
        }

        return ret;
    }

    /**
     * A missing option leaves the key absent, because Hashtable rejects null values with a
     * NullPointerException.
     */
    private void putNonNullConfig(final String theKey, final Option<String> theConfig) {

        final String theValue = mConfig.get(theConfig);
        if (theValue != null) {
            mEnv.put(theKey, theValue);
        }
    }

    /**
     * One Role per distinct role name, which is a key of the role mappings; groups play no part
     * here.
     */
    private ImmutableSet<Role> getRolesSet() {
        final Set<String> roleNames = mRoleMappings.keySet();
        final Set<Role> roleSet = roleNames.stream().map(mSecurityResourceFactory::createRole).collect(Collectors.toSet());
        return ImmutableSet.copyOf(roleSet);
    }

    /**
     * Refreshes client side mappings from LDAP tables.
     */
    void refresh()
            throws SecurityManagerException {

        LOGGER.debug("Refreshing security tables from LDAP");

        // The new maps are built locally and published only at the end, so readers never see a
        // half-built snapshot.
        final Map<IRI, User> userMap = Maps.newHashMap();
        final Map<String, String> userToLdapMap = Maps.newHashMap();
        final ImmutableSet.Builder<String> superUsers = ImmutableSet.builder();

        try (AutoCloseableLdapContext aLdapContext = newLdapContext()) {

                // The set drops groups mapped to several roles, so each is queried once in
                // configuration order; the superuser group is appended unless it is already
                // present.
                final LinkedHashSet<String> aGroups = new LinkedHashSet<>(mRoleMappings.values());
                if (mSuperusersGroup != null) {
                    aGroups.add(mSuperusersGroup);
                }

                LOGGER.debug("Refreshing user-to-ldap map for groups: {}", aGroups);

                for(final String aGroup : aGroups) {
                    final Map<String, String> aMembers =
                        LDAPUtils.getGroupMembers(aLdapContext, aGroup, mUserDnTemplates, mUserClassFilter, mGroupClassFilter,
                            mUserNameAttribute, mMemberAttributes, mIgnoreNestedGroups);

                    if (LOGGER.isDebugEnabled()) {
                        final Map<String, String> usersToLog = getUserToLdapMapSample(aMembers);
                        LOGGER.debug("Members of {}{}: {}", aGroup, (aMembers.size() > MAX_USERS_TO_LOG ? " (sample)" : ""), usersToLog);
                    }

                    for (final Map.Entry<String, String> aEntry : aMembers.entrySet()) {
                        final String aUser = aEntry.getKey();
                        final String aLdapDn = aEntry.getValue();
                        final User aDrasatorUser = mSecurityResourceFactory.createUser(aUser);
                        // A user found in several groups is stored once, keyed by its id, and the
                        // last entry wins.
                        userMap.put(aDrasatorUser.id(), aDrasatorUser);
                        // The same user name in two groups is fine if the DN matches; a different
                        // DN fails checkState, whose IllegalStateException is wrapped as a
                        // SecurityManagerException below.
                        final String aPriorDn = userToLdapMap.put(aUser, aLdapDn);
                        Preconditions.checkState(aPriorDn == null || aLdapDn.equals(aPriorDn),
                            "Two users map to the same user name (%s and %s)", aPriorDn, aLdapDn);
                        // Only members of the superuser group itself enter the superuser set, even
                        // when that group is also mapped to a role.
                        if (aGroup.equals(mSuperusersGroup)) {
                            superUsers.add(aUser);
                        }
                    }
                }
                // roleAssignments opens a second context and queries the mapped groups again. The
                // single volatile write swaps all four collections at once.
                mRefreshables = new Refreshables(ImmutableMap.copyOf(userMap), ImmutableMap.copyOf(userToLdapMap), roleAssignments(), superUsers.build());

                // The expiry is advanced only after a successful refresh. For example, an interval
                // of 60000 and a refresh at t=1000 give an expiry of 61000.
                mCacheExpirationTime = System.currentTimeMillis() + mCacheInvalidationInterval;
            } catch (Exception e) {
                // Every failure is wrapped, and the previous snapshot and expiry time are kept, so
                // the next call that checks the expiry tries again.
                throw new SecurityManagerException(e);
            }
    }

    /**
     * For callers that cannot declare the checked exception, the failure is rethrown as the
     * unchecked DrasatorSecurityException.
     */
    private void refreshMapsIfCacheExpiredUnchecked() {
        try {
            refreshMapsIfCacheExpiredChecked();
        } catch (SecurityManagerException e) {
            throw new DrasatorSecurityException(e);
        }
    }

	/**
	 * With an expiry of 61000, a call at 61000 keeps the snapshot and a call at 61001 refreshes
	 * it.
	 */
	private void refreshMapsIfCacheExpiredChecked() throws SecurityManagerException {
		final long now = System.currentTimeMillis();
		if (now > mCacheExpirationTime) {
            refresh();
		}
	}

	public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Returns the user's DN, or null when the user is in none of the queried groups.
     */
    String getUserLdapName(final String theUsername) {
        refreshMapsIfCacheExpiredUnchecked();
        return mRefreshables.mUserToLdapMap.get(theUsername);
    }

    /**
     * The user objects are copied into a new set; they come from the same snapshot as the other
     * lookups.
     */
    public ImmutableSet<User> users()
            throws SecurityManagerException {
        refreshMapsIfCacheExpiredChecked();
    	return ImmutableSet.copyOf(mRefreshables.mUserMap.values());
    }

    /**
     * No refresh: the role set is built only in reset and does not follow changes in LDAP.
     */
    public ImmutableSet<Role> roles() {
        return mRolesSet;
    }

    /**
     * Produces one assignment per role and group member pair, so a group mapped to two roles gives
     * each of its members both roles.
     */
    private ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException {
        final ImmutableSet.Builder<RoleAssignment> roleAssignments = ImmutableSet.builder();
        try (AutoCloseableLdapContext aLdapContext = newLdapContext()) {
            for (Map.Entry<String, String> roleMapping : mRoleMappings.entries()) {
                final String roleName = roleMapping.getKey();
                final String groupDn = roleMapping.getValue();
                final Role role = mSecurityResourceFactory.createRole(roleName);
                final Map<String, String> groupMembers =
                    LDAPUtils.getGroupMembers(aLdapContext, groupDn, mUserDnTemplates,
                        mUserClassFilter, mGroupClassFilter, mUserNameAttribute, mMemberAttributes, mIgnoreNestedGroups);
                // Keys are user names; the DN values are not needed here.
                for(String member : groupMembers.keySet()) {
                    final RoleAssignment roleAssignment = mSecurityResourceFactory.createRoleAssignment(mSecurityResourceFactory.createUser(member), role);
                    roleAssignments.add(roleAssignment);
                }
            }
        } catch (NamingException | RuntimeException e) { // NamingException is a checked exception so wrap in SecurityManagerException
            throw new SecurityManagerException(e);
        }
        return roleAssignments.build();
    }

    public ImmutableSet<RoleAssignment> getRoleAssignments() {
        refreshMapsIfCacheExpiredUnchecked();
        return mRefreshables.mRoleAssignments;
    }

    /**
     * Matches by user name against the snapshot, not by user id.
     */
    public boolean userExists(final User theUser) {
        refreshMapsIfCacheExpiredUnchecked();
        return mRefreshables.mUserToLdapMap.containsKey(theUser.name());
    }

    /**
     * Any user that the manager can find in LDAP counts as enabled.
     */
    public boolean isUserEnabled(final User theUser) {
        return userExists(theUser);
    }

    /**
     * Without a configured superuser group, no refresh happens and no one is a superuser.
     */
    public boolean isSuperUser(final User theUser) {
        if (mSuperusersGroup == null) {
            return false;
        }

        refreshMapsIfCacheExpiredUnchecked();
        // The set holds user names, matched against theUser.name().
        final ImmutableSet<String> userLdapDns = mRefreshables.mSuperUsers;
        return userLdapDns.contains(theUser.name());
    }

    /**
     * Empties the snapshot but leaves the expiry time untouched, so lookups see no users until
     * that time passes and a refresh runs.
     */
    public void dispose() {
        mRefreshables = new Refreshables();
    }

    /**
     * Every call opens a new connection; callers close it through try-with-resources.
     */
    private AutoCloseableLdapContext newLdapContext()
            throws NamingException {
        return LDAPUtils.wrap(new InitialLdapContext(mEnv, null));
    }

    /**
     * Milliseconds since the epoch after which the next checked lookup refreshes; it stays 0 until
     * the first successful refresh.
     */
    public long getCacheExpirationTime() {
        return mCacheExpirationTime;
    }

    /**
     * One immutable snapshot of LDAP state; it is only ever replaced whole, never changed in
     * place.
     */
    private static class Refreshables {

        // { user id -> user }
        private final ImmutableMap<IRI, User> mUserMap;

        // { jaas user name -> ldap DN }
        private final ImmutableMap<String, String> mUserToLdapMap;

        /**
         * Built by roleAssignments during the same refresh as the maps beside it.
         */
        private final ImmutableSet<RoleAssignment> mRoleAssignments;

        // superuser jaas user names, empty unless the superuser group is set
        private final ImmutableSet<String> mSuperUsers;

        /**
         * The empty snapshot, used before the first refresh, when disabled and after dispose.
         */
        private Refreshables() {
            this(ImmutableMap.of(), ImmutableMap.of(), ImmutableSet.of(), ImmutableSet.of());
        }

        private Refreshables(ImmutableMap<IRI, User> userMap, ImmutableMap<String, String> userToLdapMap, ImmutableSet<RoleAssignment> roleAssignments, ImmutableSet<String> superUsers) {
            this.mUserMap = userMap;
            this.mUserToLdapMap = userToLdapMap;
            this.mRoleAssignments = roleAssignments;
            this.mSuperUsers = superUsers;
        }
    }
}
