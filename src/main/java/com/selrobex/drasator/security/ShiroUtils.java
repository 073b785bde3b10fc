/*
 * Builds and tears down Shiro security managers, creates subjects that act without a login, checks
 * permissions for the subject bound to the current thread, and runs code with a different subject
 * bound. The managers it creates keep no subject state in sessions and authenticate through
 * FirstSuccessfulRealmAuthenticator over the given realms. Permissions are ExplicitPermission
 * values whose parts are lower-cased single-element sets, and SU is the superuser permission that
 * requireSuperuser and isSuperUser test. The executeAs methods bind a subject into Shiro's
 * ThreadContext and restore the previous binding afterwards, so require and check see that subject
 * while the work runs.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.security.shiro.FirstSuccessfulRealmAuthenticator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.mgt.SubjectDAO;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.AbstractSessionManager;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.Destroyable;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Utilities used for Shiro integration.
 *
 */
public final class ShiroUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShiroUtils.class);

	/**
	 * The identifier for the password credential.
	 */
	public static final String PASSWORD = "PASSWORD";

	/**
	 * The superuser permission, matching every action on every resource.
	 */
	public static final ExplicitPermission SU = new ExplicitPermission("*", "*", "*");

	/**
	 * Host reported by the subjects built here, which have no network origin.
	 */
	public static final String EPHEMERAL_IP = "local:ephemeral";

	public static final String ROOT_USER = "root";

	/**
	 * Throws if reached, for example through reflection, since the class is used only through its
	 * static members.
	 */
	private ShiroUtils() {
		throw new AssertionError();
	}

	/** 
	 * Close the security manager by attempting to close all of its {@link Realm}s. 
	 *  
	 * @param theSecurityManager the security manager to close
	 */
	public static void close(SecurityManager theSecurityManager) {
		// Managers that are not a RealmSecurityManager are left untouched. A realm's destroy
		// failure is logged and the loop goes on, so one failing realm does not stop the others or
		// the manager from being destroyed; Destroyable takes precedence over Disposable when a
		// realm is both.
		if (theSecurityManager instanceof RealmSecurityManager) {
			final RealmSecurityManager aMgr = (RealmSecurityManager) theSecurityManager;
			for (Realm aRealm : aMgr.getRealms()) {
				if (aRealm instanceof Destroyable) {
					try {
						((Destroyable) aRealm).destroy();
					}
					catch (Exception e) {
						LOGGER.error("There was an unexpected error destroying {}", aRealm, e);
					}
				}
				else if (aRealm instanceof Disposable) {
					((Disposable) aRealm).dispose();
				}
			}
			try {
				aMgr.destroy();
			}
			catch (Exception e) {
				LOGGER.error("There was an unexpected error destroying the security manager", e);
			}
		}
	}

	/**
	 * Returns a new security manager that is configured with the provided realms.
	 * 
	 * @param theRealms the realms configured with the security manager
	 * @return the security manager that is configured with the provided realms
	 */
	public static DefaultSecurityManager createSecurityManager(Realm... theRealms) {
		return createSecurityManager(Arrays.asList(theRealms));
	}
	
	public static DefaultSecurityManager createSecurityManager(Collection<Realm> theRealms) {
		// The collection constructor is used only when at least one realm is given; an empty
		// collection gets a manager with no realms.
		DefaultSecurityManager aRealmSecurityManager = theRealms.isEmpty() ? new DefaultSecurityManager() : new DefaultSecurityManager(theRealms);

		final SubjectDAO aSubjectDAO = aRealmSecurityManager.getSubjectDAO();
		// With session storage disabled, a subject's identity is not kept in a session between
		// requests.
		if (aSubjectDAO instanceof DefaultSubjectDAO) {
			final DefaultSessionStorageEvaluator aSessionStorageEvaluator = new DefaultSessionStorageEvaluator();
			aSessionStorageEvaluator.setSessionStorageEnabled(false);
			
			((DefaultSubjectDAO) aSubjectDAO).setSessionStorageEvaluator(aSessionStorageEvaluator);
		}
		
		// Replaces the default authenticator with one built over the same realms, even when that
		// collection is empty.
		aRealmSecurityManager.setAuthenticator(new FirstSuccessfulRealmAuthenticator(theRealms));
        if (aRealmSecurityManager.getSessionManager() instanceof AbstractSessionManager) {
            ((AbstractSessionManager) aRealmSecurityManager.getSessionManager()).setGlobalSessionTimeout(-1l); //never timeout
        }

		return aRealmSecurityManager;
	}
	
	/**
	 * Returns the username that identifies the authenticated user; throws an unchecked exception if no user is
	 * authenticated.
	 *
	 * @return the username of the authenticated user.
	 */
	public static String getAuthenticatedUsername() throws DrasatorAuthorizationException {
		// Checks the subject bound to this thread first, then uses the primary principal's string
		// form as the username.
		final Subject theSubject = SecurityUtils.getSubject();
		authorizeSubject(theSubject);

		return theSubject.getPrincipal().toString();
	}

	/**
	 * The two failures raise different exceptions: an unauthenticated subject gives
	 * DrasatorAuthenticationException, while an authenticated one with a null primary principal
	 * gives DrasatorAuthorizationException listing its principals.
	 */
	public static void authorizeSubject(Subject theSubject) {
		if (!theSubject.isAuthenticated()) {
			throw new DrasatorAuthenticationException("There is no authenticated user.");
		}
		if (theSubject.getPrincipal() == null) {
			throw new DrasatorAuthorizationException("No principal! " + theSubject + " " + theSubject.getPrincipals());
		}
	}

	/**
	 * Uses ROOT_USER as the principal; every permission check on the returned subject passes.
	 */
	public static Subject createSuperUser(SecurityManager theSecurityManager) {
		return new SuperUser(theSecurityManager, ROOT_USER);
	}

	public static Subject createSuperUser(SecurityManager theSecurityManager, String theUser) {
		return new SuperUser(theSecurityManager, theUser);
	}

	/**
	 * Unlike SuperUser, this subject's permission checks go to the security manager and its
	 * realms; it is marked authenticated without credentials, has no session and reports
	 * EPHEMERAL_IP as its host.
	 */
	public static Subject createUser(SecurityManager theSecurityManager, String theUser) {
		return new Subject.Builder(theSecurityManager)
				.authenticated(true)
				.host(EPHEMERAL_IP)
				.session(null)
				.principals(new SimplePrincipalCollection(theUser, "drasator"))
				.buildSubject();
	}

	/**
	 * Returns the IP of the {@link org.apache.shiro.subject.Subject} that is making the current request, i.e. the IP address it comes from.
	 *
	 * @return    The IP address of the {@code Subject} making the request
	 */
	public static String getAuthenticatedUserIP() {
		Subject theSubject = SecurityUtils.getSubject();
		return getHost(theSubject);
	}

	/**
	 * A DelegatingSubject, including SuperUser, reports its stored host; a NoLogoutSubject is
	 * unwrapped first, so under executeAs the wrapped subject's host is returned. Any other
	 * subject falls back to its session's host, or "N/A" when getSession returns null.
	 */
	public static String getHost(Subject theSubject) {
		if (theSubject instanceof DelegatingSubject) {
			return ((DelegatingSubject) theSubject).getHost();
		}
		if (theSubject instanceof NoLogoutSubject) {
			return getHost(((NoLogoutSubject) theSubject).mOriginalSubject);
		}

		final Session aSession = theSubject.getSession();
		return aSession == null ? "N/A" : aSession.getHost();
	}

	/**
	 * Throws an exception if the current {@link org.apache.shiro.subject.Subject} is not permitted for this action.
	 *
	 * @param theAction       The action being performed, e.g. READ
	 * @param theType         The type of the resource
	 * @param theName         The name of the resource
	 * @throws  DrasatorAuthorizationException
	 */
	public static void require(ActionType theAction, SecurityResourceType theType, String theName) throws DrasatorAuthorizationException {
		// ActionType.ALL maps to the wildcard; any other action uses its string form, which
		// ExplicitPermission lower-cases along with the type id and the name.
		require(new ExplicitPermission(theAction == ActionType.ALL ? "*" : theAction.toString(), theType.id(), theName));
	}

	public static void require(ActionType theAction, PermissionObject theObject) throws DrasatorAuthorizationException {
		require(new ExplicitPermission(theAction, theObject));
	}

	public static void require(Permission thePermission) throws DrasatorAuthorizationException {
		final Subject aSubject = SecurityUtils.getSubject();

		// An unauthenticated subject is refused before any permission lookup, with an
		// authorization exception rather than an authentication one.
		if (!aSubject.isAuthenticated()) {
			throw new DrasatorAuthorizationException("This operation requires an authenticated user.");
		}
		else {
			try {
				aSubject.checkPermission(thePermission);
			}
			catch (AuthorizationException exception) {
                // Compared by reference, so only the SU constant itself gets the superuser
                // message; an equal permission built elsewhere gets the generic message naming the
                // permission and principal.
                if (thePermission == SU) {
                    throw new DrasatorAuthorizationException("Superuser privileges required for this operation");
                }
				throw new DrasatorAuthorizationException("Permission " + thePermission + " denied for " + aSubject.getPrincipal());
			}
		}
	}

	/**
	 * Passes the SU constant itself, so a denial produces the superuser-specific message.
	 */
	public static void requireSuperuser() throws DrasatorAuthorizationException {
		require(SU);
	}

	/**
	 * Same test as require, but answers false instead of throwing, both for an unauthenticated
	 * subject and for a denied permission.
	 */
	public static boolean check(Permission thePermission) throws DrasatorAuthorizationException {
		final Subject aSubject = SecurityUtils.getSubject();

		if (!aSubject.isAuthenticated()) {
			return false;
		}

		try {
			aSubject.checkPermission(thePermission);
		}
		catch (AuthorizationException exception) {
			return false;
		}

		return true;
	}

	public static boolean isSuperUser() throws DrasatorAuthorizationException {
		return check(SU);
	}

    public static Subject withoutLogout(Subject theSubject) {
        return new NoLogoutSubject(theSubject);
    }

	public static <E> E executeAs(Subject theSubject, Supplier<E> theSupplier) {
		// Saves the thread's current binding so it can be put back afterwards; this lets nested
		// calls restore each outer subject in turn.
		final Subject aPrevSubject = ThreadContext.getSubject();
		// The subject is wrapped so that logout inside the supplier is ignored and the subject
		// always reports itself authenticated.
		ThreadContext.bind(withoutLogout(theSubject));

		try {
			return theSupplier.get();
		}
		finally {
			// If nothing was bound before, the thread is left with no subject rather than the one
			// used here.
			if (aPrevSubject == null) {
				ThreadContext.unbindSubject();
			}
			else {
				ThreadContext.bind(aPrevSubject);
			}
		}
	}

	public static <T> T checkedExecuteAs(Subject theSubject, Streams.CheckedSupplier<T> theSupplier) throws Exception {
		final Subject aPrevSubject = ThreadContext.getSubject();
		// Unlike executeAs, the subject is bound unwrapped, so its own isAuthenticated and logout
		// take effect inside the supplier.
		ThreadContext.bind(theSubject);

		try {
			return theSupplier.get();
		}
		catch (Exception e) {throw e;}
		catch (Throwable t) { throw (Error) t; }
		finally {
			if (aPrevSubject == null) {
				ThreadContext.unbindSubject();
			}
			else {
				ThreadContext.bind(aPrevSubject);
			}
		}
	}

	public static void executeAsSuperUser(SecurityManager theSecurityManager, Runnable theRunnable) {
		executeAs(createSuperUser(theSecurityManager), theRunnable);
	}

	public static void executeAs(Subject theSubject, Runnable theRunnable) {
		// Adapts the Runnable to a Supplier returning null, so the binding and restore steps live
		// in one place.
		executeAs(theSubject, () -> {theRunnable.run(); return null;});
	}

	public static void checkedExecuteAs(Subject theSubject, final CheckedRunnable theRunnable) throws Exception {
		checkedExecuteAs(theSubject, () -> {
			theRunnable.run();
			return null;
		});
	}



	/**
	 * A representation of an explicit {@link Permission}.
	 */
	public static final class ExplicitPermission extends DrasatorPermission {

		/**
		 * One single-element set per part, in the order given; the action-based constructor always
		 * yields action, resource type and resource name.
		 */
		private final List<Set<String>> mParts;
		/**
		 * Constructs a new explicit permission that can be evaluated by Shiro.
		 *
		 */
		ExplicitPermission(ActionType theAction, PermissionObject theObject) {
			// Every part is lower-cased, so for example parts READ, Db and Foo become [[read],
			// [db], [foo]], which is also what toString prints.
			mParts = ImmutableList.of(ImmutableSet.of(theAction == ActionType.ALL ? "*" : theAction.toString().toLowerCase()),
			                          ImmutableSet.of(theObject.type().id().toLowerCase()),
			                          ImmutableSet.of(theObject.name().toLowerCase()));
		}

		/**
		 * Accepts any number of parts; SU passes three wildcards.
		 */
		ExplicitPermission(String... theParts) {
			final ImmutableList.Builder<Set<String>> aBuilder = ImmutableList.builder();
			for (String aPart : theParts) {
				aBuilder.add(ImmutableSet.of(aPart.toLowerCase()));
			}
			mParts = aBuilder.build();
		}

		@Override
		public final List<Set<String>> getParts() {
			return mParts;
		}

		@Override
		public boolean equals(Object theObject) {
			if (this == theObject) {
				return true;
			}
			if (theObject == null || getClass() != theObject.getClass()) {
				return false;
			}

			final ExplicitPermission aPerm = (ExplicitPermission) theObject;

			// Equality and hashing depend only on the part lists, so permissions built by either
			// constructor from the same strings are equal.
			return Objects.equal(mParts, aPerm.mParts);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mParts);
		}

		@Override
		public String toString() {
			return mParts.toString();
		}
	}

	@FunctionalInterface
	public interface CheckedRunnable {

		/**
		 * Like Runnable but may throw checked exceptions, which checkedExecuteAs passes on to its
		 * caller.
		 */
		void run() throws Exception;
	}

	/**
	 * A subject that always reports itself authenticated and whose four permission-check overrides
	 * return without throwing, so require and check succeed for it on any permission. Role checks
	 * and isPermitted are not overridden and still go through the security manager.
	 */
	public static class SuperUser extends DelegatingSubject {

		public SuperUser(org.apache.shiro.mgt.SecurityManager theSecurityManager, String theUser) {
			// Principals carry the realm name "drasator". The subject is marked authenticated, has
			// the ephemeral host and no session.
			super(new SimplePrincipalCollection(theUser, "drasator"),
			      true,
			      EPHEMERAL_IP,
			      null,
			      theSecurityManager);
		}

		@Override
		public final boolean isAuthenticated() {
			return true;
		}

		@Override
		public final PrincipalCollection getPrincipals() {
			return principals;
		}
		/**
		 * Each of these check overrides has an empty body, which is what grants every permission.
		 */
		@Override
		public final void checkPermissions(String... theStrings) throws AuthorizationException {

		}

		@Override
		public final void checkPermissions(Collection<Permission> thePermissions) throws AuthorizationException {

		}

		@Override
		public final void checkPermission(String permissionName) throws AuthorizationException {

		}

		@Override
		public final void checkPermission(Permission thePermission) throws AuthorizationException {

		}
	}

	/**
	 * Wraps a subject and forwards every call to it, except login and logout, which do nothing,
	 * and isAuthenticated, which always returns true.
	 */
	private static final class NoLogoutSubject implements Subject {

        /**
         * getHost reads this field directly to unwrap the subject.
         */
        private final Subject mOriginalSubject;

        public NoLogoutSubject(final Subject theSubject) {
            assert theSubject != null;

            mOriginalSubject = theSubject;
        }

        @Override
        public Object getPrincipal() {
            return mOriginalSubject.getPrincipal();
        }

        @Override
        public PrincipalCollection getPrincipals() {
            return mOriginalSubject.getPrincipals();
        }

        @Override
        public boolean isPermitted(String permissionName) {
            return mOriginalSubject.isPermitted(permissionName);
        }

        @Override
        public boolean isPermitted(Permission permission) {
            return mOriginalSubject.isPermitted(permission);
        }

        @Override
        public boolean[] isPermitted(String... strings) {
            return mOriginalSubject.isPermitted(strings);
        }

        @Override
        public boolean[] isPermitted(List<Permission> permissions) {
            return mOriginalSubject.isPermitted(permissions);
        }

        @Override
        public boolean isPermittedAll(String... strings) {
            return mOriginalSubject.isPermittedAll(strings);
        }

        @Override
        public boolean isPermittedAll(Collection<Permission> permissions) {
            return mOriginalSubject.isPermittedAll(permissions);
        }

        @Override
        public void checkPermission(String permissionName) throws AuthorizationException {
            mOriginalSubject.checkPermission(permissionName);
        }

        @Override
        public void checkPermission(Permission permission) throws AuthorizationException {
            mOriginalSubject.checkPermission(permission);
        }

        @Override
        public void checkPermissions(String... strings) throws AuthorizationException {
            mOriginalSubject.checkPermissions(strings);
        }

        @Override
        public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
            mOriginalSubject.checkPermissions(permissions);
        }

        @Override
        public boolean hasRole(String roleName) {
            return mOriginalSubject.hasRole(roleName);
        }

        @Override
        public boolean[] hasRoles(List<String> strings) {
            return mOriginalSubject.hasRoles(strings);
        }

        @Override
        public boolean hasAllRoles(Collection<String> strings) {
            return mOriginalSubject.hasAllRoles(strings);
        }

        @Override
        public void checkRole(String roleName) throws AuthorizationException {
            mOriginalSubject.checkRole(roleName);
        }

        @Override
        public void checkRoles(Collection<String> strings) throws AuthorizationException {
            mOriginalSubject.checkRoles(strings);
        }

        @Override
        public void checkRoles(String... strings) throws AuthorizationException {
            mOriginalSubject.checkRoles(strings);
        }

        /**
         * Ignored, so code run through executeAs cannot switch the bound identity by logging in.
         */
        @Override
        public void login(AuthenticationToken authenticationToken) throws AuthenticationException {
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public boolean isRemembered() {
            return mOriginalSubject.isRemembered();
        }

        @Override
        public Session getSession() {
            return mOriginalSubject.getSession();
        }

        @Override
        public Session getSession(boolean create) {
            return mOriginalSubject.getSession(create);
        }

        @Override
        public void logout() {
            // logout is intentionally ignored
        }

        @Override
        public <V> V execute(Callable<V> vCallable) throws ExecutionException {
            // Delegated to the original subject, so the callable runs with that subject bound
            // rather than this wrapper.
            return mOriginalSubject.execute(vCallable);
        }

        @Override
        public void execute(Runnable runnable) {
            mOriginalSubject.execute(runnable);
        }

        @Override
        public <V> Callable<V> associateWith(Callable<V> vCallable) {
            return mOriginalSubject.associateWith(vCallable);
        }

        @Override
        public Runnable associateWith(Runnable runnable) {
            return mOriginalSubject.associateWith(runnable);
        }

        @Override
        public void runAs(PrincipalCollection principalCollection) throws NullPointerException, IllegalStateException {
            mOriginalSubject.runAs(principalCollection);
        }

        @Override
        public boolean isRunAs() {
            return mOriginalSubject.isRunAs();
        }

        @Override
        public PrincipalCollection getPreviousPrincipals() {
            return mOriginalSubject.getPreviousPrincipals();
        }

        @Override
        public PrincipalCollection releaseRunAs() {
            return mOriginalSubject.releaseRunAs();
        }
    }
}
