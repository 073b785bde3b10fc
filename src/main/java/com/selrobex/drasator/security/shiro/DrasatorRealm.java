/*
 * Shiro realm that authenticates and authorizes users against the system security manager under
 * the realm name "drasator". Authentication takes a username from a Kerberos or username/password
 * token and rejects a missing username, a disabled account or an account with no password. It then
 * hands the stored password hash to a matcher that uses bcrypt for passwords and accepts Kerberos
 * tokens without a check. Authorization gives superusers the superuser permission and gives other
 * users their role names and effective permissions. Both results are cached in memory, and a
 * listener on the security manager clears a user's entries when that user's settings change.
 */
package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.security.HeaderKeyToken;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.Destroyable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Implementation of a Shiro {@link org.apache.shiro.realm.Realm} to communicate with the {@link SystemSecurityManager}.
 */
@Singleton
public final class DrasatorRealm extends AuthorizingRealm implements Destroyable, Disposable {

    /**
     * Supplies each user's enabled flag, stored password, roles, permissions and superuser status.
     * This realm also disposes it.
     */
    private final SystemSecurityManager mSystemSecurityManager;

    /**
     * Turns a username into the User object that the manager's queries take.
     */
    private final SecurityResourceFactory mResourceFactory;

    /**
     * Makes dispose do its work only once, even when it is called repeatedly or through both
     * destroy and dispose.
     */
    private final AtomicBoolean mDisposed = new AtomicBoolean();

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorRealm.class);

    public DrasatorRealm(final SystemSecurityManager theNonSecuredSecurityManager,
                        final SecurityResourceFactory theResourceFactory,
                        final MetricRegistry theMetricRegistry) {
        mSystemSecurityManager = theNonSecuredSecurityManager;
        mResourceFactory = theResourceFactory;

        // Password tokens are checked with bcrypt, and Kerberos tokens pass without a credentials
        // check.
        setCredentialsMatcher(new GssAndPasswordMatcher(theMetricRegistry));

        // Authentication and authorization info are held in memory caches keyed by principal until
        // the listener clears them or memory pressure drops them.
        setCacheManager(new MemoryConstrainedCacheManager());
        setAuthenticationCachingEnabled(true);
        setAuthorizationCachingEnabled(true);

        // The manager's change events keep the caches fresh through this listener. Without it, a
        // changed password or role would keep being served from the cache.
        mSystemSecurityManager.addListener(new RealmCacheInvalidationListener(this));

        // Paired with markReleased in dispose.
        Disposables.markCreated(this);
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Kerberos tokens are accepted outright and header key tokens are refused, so other realms
        // handle those. Any other token falls to Shiro's token-class check, which by default
        // accepts UsernamePasswordToken.
        if (token instanceof Krb5AuthenticationToken) {
            return true;
        }
        // escape hatches that shouldn't be considered...
        else if (token instanceof HeaderKeyToken) {
            return false;
        }
        else {
            return super.supports(token);
        }

    }

    /**
     * Clears the realm's cached info for a user whenever its security settings change.
     */
    private final static class RealmCacheInvalidationListener implements SystemSecurityManager.SecurityChangedListener {

        /**
         * Holds the realm so entries can be cleared for a named user.
         */
        private final DrasatorRealm mRealm;

        public RealmCacheInvalidationListener(final DrasatorRealm theRealm) {
            mRealm = theRealm;
        }

        @Override
        public void authenticationChanged(final String theUser) {
            // The collection carries the username under "drasator", matching the principal that
            // authenticationInfo records, so the cache key lines up with the entry made at login.
            mRealm.clearCachedAuthenticationInfo(new SimplePrincipalCollection(theUser, "drasator"));
        }

        @Override
        public void authorizationChanged(final String theUser) {
            mRealm.clearCachedAuthorizationInfo(new SimplePrincipalCollection(theUser, "drasator"));
        }
    }

    /**
     * Enable or disable caching of user info
     */
    public void caching(final boolean theCachingEnabled) {
        // Switches the general caching flag and both specific flags on or off together.
        super.setCachingEnabled(theCachingEnabled);
        super.setAuthorizationCachingEnabled(theCachingEnabled);
        super.setAuthenticationCachingEnabled(theCachingEnabled);
    }

    /**
     * Widens the inherited protected method to public, so callers outside the realm's hierarchy
     * can clear a user's cached entries.
     */
    @Override
    public void clearCachedAuthenticationInfo(final PrincipalCollection thePrincipals) {
        super.clearCachedAuthenticationInfo(thePrincipals);
    }

    @Override
    public void clearCachedAuthorizationInfo(final PrincipalCollection thePrincipals) {
        super.clearCachedAuthorizationInfo(thePrincipals);
    }

    @Override
    public String getName() {
        // "drasator" is also the realm name used for principals, cache clearing and the factory, so
        // change them all together.
        return "drasator";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // Shiro's destroy hook goes through the same once-only disposal.
        dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        if (mDisposed.compareAndSet(false, true)) {
            Disposables.markReleased(this);

            // Disposing the realm also disposes the security manager that was passed to the
            // constructor.
            mSystemSecurityManager.dispose();
        }
    }

    @Override
    public AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection) {
        return authorizationInfo(thePrincipalCollection);
    }

    @Override
    public AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken) throws AuthenticationException {
        return authenticationInfo(theAuthenticationToken);
    }

    private static final class PrincipalCollections {

        /**
         * Returns the first principal from the named realm whose class is the given type or a
         * subtype of it. Returns null when nothing matches or the realm has no principals.
         */
        public static <T> T getOneFromRealmByType(final PrincipalCollection theCollection, final String theRealm, final Class<T> theType) {
            Collection aColl = theCollection.fromRealm(theRealm);
            for (Object aObj : aColl) {
                if (theType.isAssignableFrom(aObj.getClass())) {
                    return theType.cast(aObj);
                }
            }
            return null;
        }
    }

    private AuthorizationInfo authorizationInfo(final PrincipalCollection thePrincipalCollection) {
        // Principals that carry no "drasator" realm get no authorization from this realm, and
        // returning null leaves them to other realms.
        if (!thePrincipalCollection.getRealmNames().contains("drasator")) {
            return null;
        }

        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        // Get the string username so we can lookup the user object with the RBAC system,
        // this method can be called during a failed login attempt and the primary username may not be a string.
        String aUsername = PrincipalCollections.getOneFromRealmByType(thePrincipalCollection, "drasator", String.class);
        // Falls back to the primary principal's text when no String principal is stored under
        // "drasator".
        if (aUsername == null) {
            aUsername = thePrincipalCollection.getPrimaryPrincipal().toString();
        }

        try {
            User aUser = mResourceFactory.createUser(aUsername);
            // Superusers get only the superuser permission and no roles.
            if (mSystemSecurityManager.isSuperUser(aUser)) {
                result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
            }
            else {
                // Role names go into a set. For example, assignments of "reader", "writer" and
                // "reader" again yield the roles {reader, writer}.
                ImmutableCollection<RoleAssignment> aRoleAssignments = mSystemSecurityManager.roleAssignments(aUser);
                ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();

                for (RoleAssignment roleAssignment : aRoleAssignments) {
                    aBuilder.add(roleAssignment.role().name());
                }

                result.setRoles(aBuilder.build());
                result.setObjectPermissions((Set) mSystemSecurityManager.effectiveUserPermissions(aUser));
            }
            return result;
        } catch (DrasatorSecurityException e) {
            // Both security exception types become Shiro's AuthorizationException, with the
            // original cause kept.
            throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
        } catch (SecurityManagerException e) {
            throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
        }
    }

    private AuthenticationInfo authenticationInfo(final AuthenticationToken theAuthenticationToken) {
        SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();

        String aUsername;
        // A Kerberos token gives the user's internal name. Any other token is cast to
        // UsernamePasswordToken, the type that supports() lets through by default.
        if (theAuthenticationToken instanceof  Krb5AuthenticationToken) {
            Krb5AuthenticationToken aKrbToken = (Krb5AuthenticationToken) theAuthenticationToken;
            aUsername = aKrbToken.getInternalName();

            LOGGER.debug("A krb5 user name {} is attempting to login", aUsername);
        }
        else {
            final UsernamePasswordToken aUPToken = (UsernamePasswordToken) theAuthenticationToken;
            aUsername = aUPToken.getUsername();
        }
        // A null username stops the login before any lookup is made.
        if (aUsername == null) {
            throw new AccountException("No username provided.");
        }

        try {
            final User theUser = mResourceFactory.createUser(aUsername);
            // A disabled account is refused before any principals or credentials are built.
            if (!mSystemSecurityManager.isUserEnabled(theUser)) {
                throw new DisabledAccountException("The account is disabled: " + aUsername);
            }
            SimplePrincipalCollection thePrincipals = new SimplePrincipalCollection();
            // The username is recorded under "drasator" so that authorizationInfo and the
            // cache-clearing listener can find it.
            thePrincipals.add(aUsername, "drasator");
            result.setPrincipals(thePrincipals);

            // Kerberos logins carry no stored credentials, and the matcher accepts Kerberos tokens
            // without comparing anything.
            if (theAuthenticationToken instanceof Krb5AuthenticationToken) {
                // do nothing, credentials don't work
            }
            else {
                String aPW = mSystemSecurityManager.encryptedPassword(theUser);
                // An account whose stored password is null or empty cannot log in by password and
                // is reported as disabled.
                if (Strings.isNullOrEmpty(aPW)) {
                    throw new DisabledAccountException(String.format("The account '%s' does not yet have a password", aUsername));
                }
                // This stored hash is what the bcrypt matcher compares the typed password against.
                result.setCredentials(aPW);
            }
            return result;
        } catch (DrasatorSecurityException e) {
            // As in authorization, both exception types are wrapped with their cause kept, here as
            // AuthenticationException.
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        } catch (SecurityManagerException e) {
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        }

    }
}
