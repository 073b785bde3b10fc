/*
 * Authenticates and authorizes users against LDAP through Shiro, and keeps stored permissions
 * consistent with the users and roles that LDAP currently reports. Logins are rejected early when
 * LDAPSecurityManager maps no DN for the principal; otherwise the inherited LDAP bind runs with
 * the DN from getUserDn. Authorization comes from SystemSecurityManager: either the SU permission
 * or role names plus effective permissions. refresh() is the shared resync path, reached from a
 * cron-scheduled Quartz job and from server property change events for LDAP options. It resets
 * LDAP state, deletes orphaned permissions, refreshes the system manager and clears both Shiro
 * caches; dispose() stops both triggers.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventBus;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.metadata.MetaPropertyChange;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.shiro.cache.TimeConstrainedCacheManager;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.ldap.DefaultLdapRealm;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.Destroyable;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.inject.google.inject.Provider;

/**
 * LDAPRealm
 * 
 * Implementation of a Shiro Realm for LDAP
 */
public final class LDAPRealm extends DefaultLdapRealm implements Disposable, Destroyable {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LDAPRealm.class);

	private final SystemSecurityManager mSystemSecurityManager;
	private final SecurityResourceFactory mResourceFactory;
	private final LDAPSecurityManager mLdapSecurityManager;
	private final Set<String> mLdapOptionNames;
	private final PropertyChangeListener mListener;
	private final KernelEventBus mEventBus;

	private boolean mDisposed = false;

	private Scheduler mScheduler;
	private JobKey mPrunerJobKey;

	LDAPRealm(final SystemSecurityManager theSystemSecurityManager,
	          final SecurityResourceFactory theResourceFactory,
	          final LDAPSecurityManager theLdapSecurityManager,
	          final Options theOptions,
	          final Provider<Scheduler> theScheduler,
	          KernelEventBus theEventBus) {

		mSystemSecurityManager = theSystemSecurityManager;
		mResourceFactory = theResourceFactory;
		mLdapSecurityManager = theLdapSecurityManager;
		// Option names are kept as strings so the property change listener can match them against
		// changed server property names.
		mLdapOptionNames = ImmutableSet.copyOf(Iterables.transform(theOptions, Object::toString));
		mEventBus = theEventBus;

		((JndiLdapContextFactory) getContextFactory()).setUrl(theOptions.get(LDAPSecurityOptions.PROVIDER_URL));

		String aCronExpression = theOptions.get(LDAPSecurityOptions.CONSISTENCY_SCHEDULER_EXPRESSION);
		// The pruner is scheduled only when a scheduler provider and a cron expression are both
		// present. A bad expression or a scheduler error is logged and construction goes on
		// without a pruner, leaving mScheduler null so dispose skips job deletion.
		if (theScheduler != null && aCronExpression != null) {
			try {
				scheduleLDAPPruner(aCronExpression, theScheduler.get());
			} catch (ParseException | SchedulerException e) {
				LOGGER.error("There was a problem scheduling the LDAP consistency pruner.", e);
			}
		}
		final Duration aInvalidateCacheTime = theOptions.get(LDAPSecurityOptions.CACHE_INVALIDATE_TIME);
		// Only a positive duration turns caching on; for example, a duration of 0 ms takes the
		// else branch and disables all caching.
		if(aInvalidateCacheTime.getMillis() > 0L) {
			setCacheManager(new TimeConstrainedCacheManager(aInvalidateCacheTime));
			setCachingEnabled(true);
			setAuthenticationCachingEnabled(true);
			setAuthorizationCachingEnabled(true);
			// cached authentication info is matched against the submitted credentials with a plain matcher
			setCredentialsMatcher(new SimpleCredentialsMatcher());
		}
		else {
			setCachingEnabled(false);
		}

		mListener = new PropertyChangeListener();
		// From this point property change events can call refresh on this instance until dispose
		// unregisters the listener.
		mEventBus.registerListener(mListener);

		// Paired with Disposables.markReleased in dispose.
		Disposables.markCreated(this);
	}

	@Override
	protected void clearCache(final PrincipalCollection principals) {
		// per-principal clearing is skipped when the time-constrained cache manager is in use
		if (!(getCacheManager() instanceof TimeConstrainedCacheManager)) {
			super.clearCache(principals);
		}
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection) {

		final SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

		String aUsername = thePrincipalCollection.getPrimaryPrincipal().toString();

		LOGGER.debug("Fetching LDAP data for user: {}", aUsername);

		try {
			User aUser = mResourceFactory.createUser(aUsername);

			// A super user gets only the SU permission and no roles; everyone else gets role names
			// from their role assignments plus their effective permissions.
			if (mSystemSecurityManager.isSuperUser(aUser)) {
				result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
			}
			else {
				Collection<RoleAssignment> aRoleAssignments = mSystemSecurityManager.roleAssignments(aUser);

				ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();
				for (RoleAssignment roleAssignment : aRoleAssignments) {
					aBuilder.add(roleAssignment.role().name());
				}

				result.setRoles(aBuilder.build());

				// The raw Set cast lets the effective permission collection be passed to
				// setObjectPermissions unchanged.
				result.setObjectPermissions((Set) mSystemSecurityManager.effectiveUserPermissions(aUser));
			}
			return result;
		} catch (DrasatorSecurityException | SecurityManagerException e) {
			// Both security exception types are wrapped in Shiro's AuthorizationException so
			// callers see a Shiro failure.
			throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
		}
	}

	/**
	 * Override this method an generate a better more helpful failure message
	 */
	@Override
	protected AuthenticationInfo queryForAuthenticationInfo(final AuthenticationToken token,
	                                                        final LdapContextFactory ldapContextFactory)
			throws NamingException {

		String principal = token.getPrincipal().toString();

		String userDn = mLdapSecurityManager.getUserLdapName(principal);

		// A principal with no DN is rejected before any LDAP bind, with the same message a wrong
		// password would produce.
		if (userDn == null) {
			LOGGER.debug("No LDAP DN belongs to a mapped group for user {}", principal);
			throw new AuthenticationException("Bad credentials for " + principal);
		}

		// The inherited query resolves the bind DN through getUserDn, which gives the same value
		// checked above.
		return super.queryForAuthenticationInfo(token, ldapContextFactory);
	}

	@Override
	protected AuthenticationInfo createAuthenticationInfo(final AuthenticationToken token,
	                                                      final Object ldapPrincipal,
	                                                      final Object ldapCredentials,
	                                                      final LdapContext ldapContext)
			throws NamingException {

		final Object creds;
		// With caching on, char[] credentials are copied so the cached info keeps its own array,
		// and later changes to the token's array cannot alter what cached logins are matched
		// against. Other credential types are stored as given.
		if (this.isCachingEnabled() && token.getCredentials() instanceof char[]) {
			char[] data = (char[]) token.getCredentials();
			creds = Arrays.copyOf(data, data.length);
		}
		else {
			creds = token.getCredentials();
		}

		// The principal stored is the token's login name, not the LDAP DN, so authorization
		// lookups use that name.
		return new SimpleAuthenticationInfo(token.getPrincipal(), creds, getName());
	}

	@Override
	protected String getUserDn(final String principal) {
		return mLdapSecurityManager.getUserLdapName(principal);
	}

	@Override
	public void destroy() {
		dispose();
	}

	@Override
	public void dispose() {
		// Setting mDisposed and unregistering happen under the listener's monitor, which
		// handleEvent also holds. A handler already running finishes first, and later events see
		// mDisposed and do nothing.
		Disposables.markReleased(this);

		synchronized (mListener) {
			mDisposed = true;

			mEventBus.unregisterListener(mListener);
		}

		if (mScheduler != null && mPrunerJobKey != null) {
			try {
				mScheduler.deleteJob(mPrunerJobKey);
			} catch (SchedulerException e) {
				LOGGER.error("There was a problem unscheduling the LDAP consistency pruner.", e);
			}
		}

		// Disposing the realm also disposes the system security manager it was given.
		mSystemSecurityManager.dispose();
	}

	private void scheduleLDAPPruner(String theCronExpression, Scheduler theScheduler) throws ParseException, SchedulerException {

		final String aName = "LDAPConsistencyPruner";

		CronExpression aCronExpression = new CronExpression(theCronExpression);
		// Job and trigger names include the current time, so each realm instance gets its own
		// identity within the LDAPConsistencyPruner group.
		JobDetail aJob =
				JobBuilder.newJob(LDAPPrunerJob.class)
				          .withIdentity("job:"+System.currentTimeMillis(), aName)
				          .build();
		// The job data map carries this realm instance to the job.
		aJob.getJobDataMap().put("ldap.realm", this);
		Trigger aJobTrigger =
				TriggerBuilder.newTrigger()
				              .withIdentity("trigger:"+System.currentTimeMillis(), aName)
				              .withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression))
				              .forJob(aJob)
				              .build();

		theScheduler.scheduleJob(aJob, aJobTrigger);
		// Both fields are set only after scheduling succeeds; dispose uses them to remove the job.
		mScheduler = theScheduler;
		mPrunerJobKey = aJob.getKey();
	}
	
	// called by LDAPPrunerJob and by the property change listener
	public synchronized void refresh() {
		LOGGER.trace("Start LDAP synchronisation.");
		// Permissions are read before the reset. If any step throws SecurityManagerException, the
		// later steps, including cache clearing, are skipped and the error is only logged.
		try {
			// get all the permissions stored by Drasator
			final Collection<PermissionResource> permissions = mSystemSecurityManager.permissions();
			// reset the LDAPSecurityManager
			mLdapSecurityManager.reset();
			// this will refresh the LDAPSecurityManager as well
			prune(permissions);
			// force a refresh of SystemSecurityManager
			mSystemSecurityManager.refresh();
			// this will wipe all Shiro caches
			clearCache(getAuthorizationCache());
			clearCache(getAuthenticationCache());
		} catch (SecurityManagerException e) {
			LOGGER.error("There was an error refreshing LDAP security realm, security permission might not perform correctly", e);
		}
		LOGGER.trace("Finished LDAP synchronisation.");
	}
	
	/**
	 * The null check covers caches that do not exist, as when caching is disabled.
	 */
	private void clearCache(Cache theCache) {
		if(null != theCache) {
			theCache.clear();	
		}
	}

	private class PropertyChangeListener implements KernelEventListener {
		@Override
		public synchronized void handleEvent(KernelEvent<?> theEvent) {
			// The short-circuit order means the value is cast to MetaPropertyChange only for
			// ServerPropertyUpdated events. A matching event takes the listener monitor and then
			// the realm monitor through refresh.
			if (!mDisposed && theEvent.getType() == KernelEventType.ServerPropertyUpdated && mLdapOptionNames.contains(((MetaPropertyChange) theEvent.getValue()).getPropertyName())) {
				LOGGER.debug("Handling LDAP property change");
				refresh();
			}
		}
	}

	private void prune(Collection<PermissionResource> permissions) throws SecurityManagerException {
		// all currently existing users and roles
		Set<? extends PermissionObject> users = mLdapSecurityManager.users();
		Set<? extends PermissionObject> roles = mLdapSecurityManager.roles();
		// A permission is deleted when any USER or ROLE endpoint, subject or object, is missing
		// from the snapshots; endpoints of other types are never checked.
		for (final PermissionResource permission : permissions) {
			final PermissionSubject subject = permission.subject();
			final PermissionObject object = permission.object();

			// this checks:
			// - subject if it is a user
			// - subject if it is a role
			// - object if it is a user
			// - object if it is a role
			if ((subject.type() == CoreResourceType.USER && !users.contains(subject)) ||
					(subject.type() == CoreResourceType.ROLE && !roles.contains(subject)) ||
					(object.type() == CoreResourceType.USER && !users.contains(object)) ||
					(object.type() == CoreResourceType.ROLE && !roles.contains(object))) {
				try {
					mSystemSecurityManager.delete(permission);
				}
				catch (final ResourceNotFoundException ignore) {
					// the permission is already gone; continue with the next one
					continue;
				}
			}
		}
	}
}
