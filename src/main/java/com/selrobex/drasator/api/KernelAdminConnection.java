package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.ServerUserManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.admin.AbstractAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A kernel implementation of the DBMS administrator connection.
 */
public final class KernelAdminConnection extends AbstractAdminConnection {

	/**
	 * The kernel
	 */
	private final Kernel mKernel;

	/**
	 * The user authentication subject for permission checking
	 */
	private final Subject mSubject;

	/**
	 * The options provided during the configuration of the connection.  These might not necessarily be stored by the
	 * {@code AdminConnection}, but are provided to ensure parameters during connection instantiation are not lost.
	 */
	private final Options mConfigOptions;

	/**
	 * Creates a new {@link KernelAdminConnection}.
	 *
	 * @param theKernel     the kernel to connect to
	 */
	public KernelAdminConnection(final Kernel theKernel) {
		// The subject comes from the calling thread's Shiro ThreadContext, so this constructor
		// must run on a thread that already has the intended user bound; options and views start
		// empty.
		this(theKernel, ThreadContext.getSubject(), Options.empty(), Views.empty());
	}

	/**
	 * Creates a new {@link KernelAdminConnection}.
	 *
	 * @param theKernel     the kernel to connect to
	 * @param theSubject    the user
	 * @param theOptions            any configuration options required to open the connection. This is only used as a convenience
	 *                              to maintain a reference to open a future connection to the same server.
	 * @param theViews              a view registry
	 */
	public KernelAdminConnection(final Kernel theKernel,
	                             final Subject theSubject,
	                             final Options theOptions,
	                             final Views<AdminConnection> theViews) {
		// The view registry is kept by the superclass; this class never reads it directly.
		super(theViews);

		mKernel = theKernel;
		// Fixed for the connection's lifetime and shared with every wrapper created below; all
		// delegated calls, whoami and token creation use it.
		mSubject = theSubject;
		// Only the database builder reads these, to copy the username and password into the
		// configuration it returns.
		mConfigOptions = theOptions;
	}

	/**
	 * Logging out ends the subject's authenticated state; wrappers already handed out still hold
	 * the same subject instance.
	 */
	@Override
	protected void _close() {
		mSubject.logout();
	}

	/**
	 * Each call returns a new builder, with its own empty option set and a reporter defaulting to
	 * System.out.
	 */
	@Override
	public DatabaseBuilder newDatabaseBuilder() {
		return new KernelDatabaseBuilder();
	}

	@Override
	public void renameDatabase(final String theOldName, final String theNewName) throws DrasatorException {
		run(() -> mKernel.renameDatabase(theOldName, theNewName));
	}

	/**
	 * The kernel takes a Set, so an Iterable that is already a Set is passed as is, while any
	 * other is copied into a HashSet; a list of properties a, a, b becomes the set {a, b}.
	 */
	@Override
	protected Metadata _get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		return call(() -> mKernel.getOptions(theName, theOptions instanceof Set ? (Set<MetaProperty<?>>) theOptions : Sets.newHashSet(theOptions)));
	}

	/**
	 * The success message is built only after run returns; if setOption throws, the exception
	 * reaches the caller instead.
	 */
	@Override
	protected <T> String _set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		run(() -> mKernel.setOption(theName, theOption, theValue));

		return String.format("The option(s) for the database '%s' were successfully set.", theName);
	}

	/**
	 * The permission check runs first under the subject, so a failure stops the method before any
	 * configuration is read; the configuration reads that follow are not wrapped in run or call.
	 */
	@Override
	public Metadata getProperty(Collection<String> thePropertyNames) throws DrasatorException {
		run(() -> ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "set-property"));

		final DrasatorConfiguration aConfig = mKernel.getConfiguration();
		final Metadata aMeta = Metadata.create();
		for (String key: thePropertyNames) {
			// Each requested name is looked up in the kernel configuration and stored under a
			// temporary config property built from that same name and value, so the result holds
			// one entry per distinct name.
			Object value = aConfig.getProperty(key);
			aMeta.set(MetaProperty.config(key, value).temporary().build(), value);
		}

		return aMeta;
	}

	/**
	 * Only the kernel call runs under the subject; the confirmation text is formatted afterwards
	 * from the property name alone.
	 */
	@Override
	public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
		run(() -> mKernel.setConfigurationProperty(thePropertyName, theNewValue));
		return String.format("The server property '%s' was successfully set.", thePropertyName);
	}

	@Override
	public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		return call(() -> mKernel.offline(theName, theTime, theTimeUnit));
	}

	@Override
	public String online(final String theName) throws DrasatorException {
		return call(() -> mKernel.online(theName));
	}

	/**
	 * The options are forwarded unchanged, and the returned message names the database only after
	 * optimize completes without throwing.
	 */
	@Override
	public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
		run(() -> mKernel.optimize(theName, theOptions));
		return String.format("%s was successfully optimized.", theName);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return call((Callable<Collection<String>>) mKernel::list);
	}

	@Override
	public String repair(String theName) throws DrasatorException {
		return call(() -> mKernel.repair(theName));
	}

	@Override
	public String verify(String theName) throws DrasatorException {
		return call(() -> mKernel.verify(theName));
	}

	/**
	 * Read straight from the subject without run or call; the result is the string form of the
	 * principal.
	 */
	@Override
	public String whoami() {
		return mSubject.getPrincipal().toString();
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		run((Runnable) mKernel::shutdown);
	}

	/**
	 * The message is returned only when the drop completes; any exception from the kernel
	 * propagates instead.
	 */
	@Override
	public String drop(String theName) throws DrasatorException {
		run(() -> mKernel.drop(theName));
		return String.format("The database '%s' was successfully dropped.", theName);
	}

	/**
	 * The backup URL stays an Optional and is passed through unchanged to the kernel, along with
	 * the options.
	 */
	@Override
	public String backup(String theDatabase, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException {
		return call(() -> mKernel.backup(theDatabase, theBackupUrl, theOptions));
	}

	@Override
	public String backupAll(Options theOptions) throws DrasatorException {
		return call(() -> mKernel.backupAll(theOptions));
	}

	@Override
	public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
	}

	@Override
	public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
	}

	@Override
	public Collection<String> checkpoint(String theDatabase, Options theOptions) throws DrasatorException {
		return call(() -> mKernel.checkpoint(theDatabase, theOptions));
	}

	/**
	 * Each getter wraps the kernel's manager in a new inner-class adapter whose methods use this
	 * connection's run and call, and so its subject.
	 */
	@Override
	public UserManager getUserManager() {
		return new KernelUserManager(mKernel.getUserManager());
	}

	@Override
	public RoleManager getRoleManager() {
		return new KernelRoleManager(mKernel.getRoleManager());
	}

	@Override
	public PermissionManager getPermissionManager() {
		return new KernelPermissionManager(mKernel.getPermissionManager());
	}

	@Override
	public QueryManager getQueryManager() {
		return new KernelQueryManager(mKernel.getQueryManager());
	}

	@Override
	public ProcessManager getProcessManager() {
		return new EmbeddedProcessManager(mKernel.getProcessManager());
	}

	@Override
	public TokenManager getTokenManager() {
		return new KernelTokenManager(mKernel.getApiTokenManager());
	}

	@Override
	public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
		// The flag is passed to the kernel to choose whether per-database entries are part of the
		// status map.
		final boolean aIncludeDbStatus = theOptions.get(MetricOptions.DATABASES);
		// the keys under the prefixes included and not under those excluded
		final List<String> aInclude = theOptions.get(MetricOptions.INCLUDE), aExclude = theOptions.get(MetricOptions.EXCLUDE);
		// The kernel's map is copied into a LinkedHashMap so keys can be removed from the copy
		// while keeping its iteration order.
		final Map<String, Object> aStatus = new LinkedHashMap<>(call(() -> mKernel.currentStatus(aIncludeDbStatus)));
		// With include [dbms.] and exclude [dbms.memory], "dbms.memory.heap" is removed by the
		// exclude, "db.size" is removed for matching no include prefix, and "dbms.page" stays; an
		// empty include list keeps every key not excluded.
		aStatus.keySet().removeIf(aKey -> (!aInclude.isEmpty() && aInclude.stream().noneMatch(aKey::startsWith)) || aExclude.stream().anyMatch(aKey::startsWith));
		return aStatus;
	}

	/**
	 * This and getLogs declare no checked exception; call has no throws clause, so
	 * DrasatorException and anything it wraps reach the caller unchecked.
	 */
	@Override
	public File generateDiagnosticReport(DiagnosticsReport theDiagnosticsReport) {
		return call(() -> mKernel.generateDiagnosticsReport(theDiagnosticsReport));
	}

	@Override
	public Path getLogs(Options options) {
		return call(() -> mKernel.getLogs(options));
	}

	/**
	 * Stored queries and functions use static nested wrappers, so the subject is passed in
	 * explicitly and they call the static run and call overloads.
	 */
	@Override
	public StoredQueries getStoredQueries() {
		return new KernelStoredQueries(mSubject, mKernel.getStoredQueries());
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return new KernelStoredFunctions(mSubject, mKernel.getStoredFunctions());
	}

	/**
	 * Runs the Runnable as the subject associated with this connection
	 *
	 * @param theAction
	 */
	public void run(final Runnable theAction) {
		// Delegates to the static overload with the connection's subject; the nested wrappers use
		// that overload with the subject they were given.
		run(mSubject, theAction);
	}

	/**
	 * Runs the provided runnable as the provided subject
	 *
	 * @param theSubject
	 * @param theAction
	 */
	private static void run(final Subject theSubject, final Runnable theAction) {
		// Shiro binds the subject to the current thread only while the Runnable runs; runtime
		// exceptions pass through unwrapped, since a Runnable cannot throw checked ones.
		theSubject.execute(theAction);
	}

	/**
	 * Calls the provided callable as the subject associated with this connection
	 *
	 * @param theAction
	 */
	public <T> T call(final Callable<T> theAction) {
		return call(mSubject, theAction);
	}

	/**
	 * Calls the provided callable as the provided subject
	 *
	 * @param theSubject
	 * @param theAction
	 */
	private static <T> T call(final Subject theSubject, final Callable<T> theAction) {
		try {
			// associateWith returns a Callable that binds the subject for its duration, and it is
			// invoked at once on the calling thread.
			return theSubject.associateWith(theAction).call();
		}
		catch (final Exception e) {
			// A DrasatorException is checked first so it is rethrown as is rather than caught by
			// the RuntimeException check or wrapped a second time.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			// Only checked exceptions that are not DrasatorExceptions reach this point. They are
			// wrapped so that callers see a single exception type.
			throw new DrasatorException(e);
		}
	}

	/**
	 * An implementation of StoredQueries that handles user authentication/authorization
	 */
	private static class KernelStoredQueries implements StoredQueries {
		/**
		 * The subject every stored-query operation runs as; it is the same instance the owning
		 * connection holds.
		 */
		private final Subject mSubject;
		private final StoredQueries mStoredQueries;

		public KernelStoredQueries(final Subject theSubject, final StoredQueries theStoredQueries) {
			mSubject = theSubject;
			mStoredQueries = theStoredQueries;
		}

		@Override
		public void add(final StoredQuery theQuery) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.add(theQuery));
		}

		@Override
		public void update(final StoredQuery theQuery) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.update(theQuery));
		}

		@Override
		public void clear() throws DrasatorException {
			run(mSubject, mStoredQueries::clear);
		}

		@Override
		public StoredQuery get(final String theName) throws DrasatorException {
			return call(mSubject, () -> mStoredQueries.get(theName));
		}

		@Override
		public Iterator<StoredQuery> iterator() {
			// The underlying iterator is obtained under the subject, and each later hasNext and
			// next call is run under it too, so work done while iterating also sees the
			// connection's identity. remove is not overridden, so the Iterator default applies.
			final Iterator<StoredQuery> aIter = call(mSubject, mStoredQueries::iterator);
			return new Iterator<StoredQuery>() {
				@Override
				public boolean hasNext() {
					return call(mSubject, aIter::hasNext);
				}

				@Override
				public StoredQuery next() {
					return call(mSubject, aIter::next);
				}
			};
		}

		@Override
		public Iterable<StoredQuery> list(Optional<String> db) {
			// The optional database name is forwarded unchanged; the returned Iterable comes
			// straight from the wrapped object, so later iteration over it does not run under the
			// subject.
			return call(mSubject, () -> mStoredQueries.list(db));
		}

		@Override
		public void remove(final String theName) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.remove(theName));
		}

		/**
		 * Both names are forwarded as given; renaming, like the other mutations, runs under the
		 * connection's subject via run.
		 */
		@Override
		public void rename(String oldName, String newName) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.rename(oldName, newName));
		}
	}

	/**
	 * An implementation of StoredFunctions that handles user authentication/authorization
	 */
	private static class KernelStoredFunctions implements StoredFunctions {
		/**
		 * Same role as in the stored-query wrapper: the subject every stored-function operation
		 * runs as.
		 */
		private final Subject mSubject;
		private final StoredFunctions mStoredFunctions;

		public KernelStoredFunctions(final Subject theSubject, final StoredFunctions theStoredFunctions) {
			mSubject = theSubject;
			mStoredFunctions = theStoredFunctions;
		}

		@Override
		public void add(final StoredFunction theFunction) throws DrasatorException {
			run(mSubject, () -> mStoredFunctions.add(theFunction));
		}

		/**
		 * The text of the functions is forwarded unchanged; parsing and storing happen in the
		 * wrapped object under the subject.
		 */
		@Override
		public void load(String theFunctions) throws DrasatorException {
			run(mSubject, () -> mStoredFunctions.load(theFunctions));
		}

		@Override
		public void clear() throws DrasatorException {
			run(mSubject, mStoredFunctions::clear);
		}

		@Override
		public StoredFunction get(final String theName) throws DrasatorException {
			return call(mSubject, () -> mStoredFunctions.get(theName));
		}

		@Override
		public Iterator<StoredFunction> iterator() {
			// Same pattern as the stored-query iterator: creation, hasNext and next each run under
			// the subject, and remove keeps the Iterator default.
			final Iterator<StoredFunction> aIter = call(mSubject, mStoredFunctions::iterator);
			return new Iterator<StoredFunction>() {
				@Override
				public boolean hasNext() {
					return call(mSubject, aIter::hasNext);
				}

				@Override
				public StoredFunction next() {
					return call(mSubject, aIter::next);
				}
			};
		}

		@Override
		public void remove(final String theName) throws DrasatorException {
			run(mSubject, () -> mStoredFunctions.remove(theName));
		}
	}

	/**
	 * An implementation of User Manager that handles user authentication/authorization
	 */
	private class KernelUserManager implements ServerUserManager {
		/**
		 * The kernel's user manager; every method below reaches it only through run or call.
		 */
		private final ServerUserManager mUserManager;

		/**
		 * New UserManager
		 *
		 * @param theUserManager
		 */
		public KernelUserManager(ServerUserManager theUserManager) {
			mUserManager = theUserManager;
		}

		@Override
		public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorSecurityException {
			// The password policy enforcer turns the raw characters into PasswordData before
			// delegating, outside the subject; only that metadata is passed to the user manager.
			PasswordData pwMeta = mKernel.getPasswordPolicyEnforcer().getPasswordMetadata(thePassword);
			run(() -> mUserManager.addUser(theUsername, theSuperuser, pwMeta));
		}

		@Override
		public void deleteUser(final String theUsername) throws DrasatorSecurityException {
			run(() -> mUserManager.deleteUser(theUsername));
		}

		@Override
		public Collection<String> getAllUsers() throws DrasatorSecurityException {
			return call(mUserManager::getAllUsers);
		}

		@Override
		public void changePassword(final String theUsername, final char[] theCurrentPassword, final char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
			// The new password is converted to metadata by the policy enforcer, while the current
			// password is still passed as raw characters for the wrapped manager to check.
			PasswordData pwMeta = mKernel.getPasswordPolicyEnforcer().getPasswordMetadata(theNewPassword);
			run(() -> mUserManager.changeUserPassword(theUsername, theCurrentPassword, pwMeta));
		}

		@Override
		public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.getUserRoles(theUsername));
		}

		@Override
		public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
			run(() -> mUserManager.setUserRoles(theUserName, theRoles));
		}

		@Override
		public void addUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
			run(() -> mUserManager.addUserRole(theUserName, theRole));
		}

		@Override
		public void deleteUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
			run(() -> mUserManager.deleteUserRole(theUserName, theRole));
		}

		@Override
		public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.isSuperUser(theUsername));
		}

		@Override
		public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.isUserEnabled(theUsername));
		}

		@Override
		public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
			run(() -> mUserManager.setUserEnabled(theUsername, theEnabled));
		}

		/**
		 * Declares no exceptions, which compiles because call throws only unchecked exceptions.
		 */
		@Override
		public boolean isUserAutoCreated(final String theUsername) {
			return call(() -> mUserManager.isUserAutoCreated(theUsername));
		}

		/**
		 * Create a user with the provided PasswordData.
		 *
		 * @param theUsername the username to create
		 * @param pwData      the generated password metadata
		 */
		@Override
		public void addUser(String theUsername, boolean theSuperuser, PasswordData pwData) {
			run(() -> mUserManager.addUser(theUsername, theSuperuser, pwData));
		}

		/**
		 * Unlike changePassword, the caller supplies the metadata here, and the characters are
		 * passed on unchanged.
		 */
		@Override
		public void changeUserPassword(String theUsername, char[] pwData, PasswordData pwMetaData) {
			run(() -> mUserManager.changeUserPassword(theUsername, pwData, pwMetaData));
		}
	}

	/**
	 * An implementation of RoleManager that handles user authentication/authorization
	 */
	private class KernelRoleManager implements RoleManager {
		private final RoleManager mRoleManager;

		/**
		 * New RoleManager
		 *
		 * @param theRoleManager
		 */
		public KernelRoleManager(RoleManager theRoleManager) {
			mRoleManager = theRoleManager;
		}

		@Override
		public void addRole(final String theRole) throws DrasatorSecurityException {
			run(() -> mRoleManager.addRole(theRole));
		}

		/**
		 * The force flag is passed through untouched; how a role still assigned to users is
		 * handled is left to the wrapped manager.
		 */
		@Override
		public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
			run(() -> mRoleManager.deleteRole(theRole, isForce));
		}

		@Override
		public Collection<String> getAllRoles() throws DrasatorSecurityException {
			return call(mRoleManager::getAllRoles);
		}

		@Override
		public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
			return call(() -> mRoleManager.getUsersWithRole(theRole));
		}
	}

	/**
	 * An implementation of PermissionManager that handles user authentication/authorization
	 */
	private class KernelPermissionManager implements PermissionManager {
		private final PermissionManager mPermissionManager;

		/**
		 * New PermissionManager
		 *
		 * @param thePermissionManager
		 */
		public KernelPermissionManager(PermissionManager thePermissionManager) {
			mPermissionManager = thePermissionManager;
		}

		@Override
		public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.addRolePerm(thePermission));
		}

		@Override
		public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.deleteRolePerm(thePermission));
		}

		@Override
		public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.addUserPerm(thePermission));
		}

		@Override
		public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.deleteUserPerm(thePermission));
		}

		@Override
		public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getUserPerms(theUsername));
		}

		@Override
		public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getEffectiveUserPerms(theUsername));
		}

		@Override
		public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getRolePerms(theRole));
		}

		/**
		 * Even this read of a pattern goes through call, so the subject is bound while the wrapped
		 * manager runs.
		 */
		@Override
		public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getValidResourceNamePattern());
		}
	}

	/**
	 * An implementation of QueryManager that handles user authentication/authorization
	 */
	private class KernelQueryManager implements QueryManager {
		private final QueryManager mQueryManager;

		/**
		 * New QueryManager
		 *
		 * @param theQueryManager
		 */
		public KernelQueryManager(QueryManager theQueryManager) {
			mQueryManager = theQueryManager;
		}

		/**
		 * Get all queries on the system.
		 */
		@Override
		public Collection<QueryInfo> getAllQueries() throws DrasatorException {
			return call(mQueryManager::getAllQueries);
		}

		/**
		 * Get specific query information.
		 */
		@Override
		public QueryInfo getQuery(final String theID) throws DrasatorException {
			return call(() -> mQueryManager.getQuery(theID));
		}

		/**
		 * Kill a specific query
		 *
		 * @param theID the query to kill
		 */
		@Override
		public void killQuery(final String theID) throws DrasatorException {
			run(() -> mQueryManager.killQuery(theID));
		}
	}

	/**
	 * Adapts the kernel's process manager to the public ProcessManager type, running each method
	 * as the connection's subject.
	 */
	private class EmbeddedProcessManager implements ProcessManager {
		private final KernelProcessManager mProcessManager;

		/**
		 * New ProcessManager
		 *
		 * @param pm
		 */
		public EmbeddedProcessManager(KernelProcessManager pm) {
			mProcessManager = pm;
		}

		/**
		 * Get all processes.
		 *
		 * @param options options that can change the behavior of this method
		 */
		@Nonnull
		@Override
		public Collection<ProcessInfo> getAllProcesses(final Options options) throws DrasatorException {
			return call(() -> mProcessManager.getAllProcesses(options));
		}

		/**
		 * Wrapped as a Callable that returns null so it uses call's exception handling; the filter
		 * and sink are invoked while the subject is bound.
		 */
		@Override
		public void filterProcesses(final Predicate<ProcessInfo> filter, final Consumer<ProcessInfo> sink) {
			call(() -> {
				mProcessManager.filterProcesses(filter, sink);
				return null;
			});
		}

		/**
		 * Get specific process information.
		 *
		 * @param theID the process id
		 */
		@Nonnull
		@Override
		public ProcessInfo getProcess(final String theID) throws DrasatorException {
			return call(() -> mProcessManager.getProcess(theID));
		}

		/**
		 * Cancel a specific process.
		 *
		 * @param theID the process to cancel
		 */
		@Override
		public void cancelProcess(final String theID) throws DrasatorException {
			run(() -> mProcessManager.cancelProcess(theID));
		}
	}

	/**
	 * Adapts the kernel's API token manager, issuing tokens for the connection's user.
	 */
	private class KernelTokenManager implements TokenManager {
		private final ApiTokenManager mTokenManager;

		/**
		 * Create a new token manager to be used by this connection.
		 *
		 * @param theTokenManager
		 */
		public KernelTokenManager(ApiTokenManager theTokenManager) {
			mTokenManager = theTokenManager;
		}

		/**
		 * Create a new token.
		 */
		@Override
		public String createNewToken() {
			// The token is issued for the string form of the connection's principal, the same
			// value whoami returns, and is created under the subject.
			return call(() -> mTokenManager.createNewToken(mSubject.getPrincipal().toString()));
		}

		/**
		 * Get a list of all valid JWT token issuers
		 *
		 * @return the list of all valid JWT token issuers
		 */
		@Override
		public List<JwtIssuerResponse> getIssuers() {
			return call(() -> mTokenManager.getIssuers());
		}
	}

	/**
	 * Collects options and a reporter, then creates the database through the kernel on the first
	 * create call.
	 */
	private class KernelDatabaseBuilder implements DatabaseBuilder {

		/**
		 * Defaults to System.out; reporter(null) is accepted, and create falls back to System.out
		 * in that case.
		 */
		private PrintStream mReporter = System.out;

		/**
		 * Options accumulate across set and setAll calls and are never reset, so reusing a builder
		 * carries earlier options into the next create.
		 */
		private final Metadata mOptions = Metadata.create();

		@Override
		public DatabaseBuilder reporter(final PrintStream theStream) {
			mReporter = theStream;
			return this;
		}

		@Override
		public <V> DatabaseBuilder set(final ConfigProperty<V> theOption, final V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public DatabaseBuilder setAll(final Metadata theMeta) {
			mOptions.setAll(theMeta);
			return this;
		}

		/**
		 * The embedded kernel reads files from the local filesystem directly, so no copying is
		 * needed and the builder is returned unchanged.
		 */
		@Override
		public DatabaseBuilder copyServerSide() {
			// no-op for the embedded kernel
			return this;
		}

		/**
		 * Without contexts, every path maps to a null Resource.
		 */
		@Override
		public final ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
			return create(thePath -> null, theFiles);
		}

		@Override
		public ConnectionConfiguration create(Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
			// Only the array is checked; individual null paths inside it are not.
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

			// The name is read before creation so the returned configuration points at the
			// database just created.
			final String aName = mOptions.get(DatabaseOptions.NAME);

			// Creation runs under the subject, and the kernel's result message is what gets
			// printed to the reporter.
			final String aResult = call(
					() -> mKernel.createDatabase(mOptions, false, theContexts, theFiles));

			final PrintStream aReporter = mReporter != null ? mReporter : System.out;

			aReporter.println(aResult);

			// The credentials come from the options given at construction, not from the subject,
			// so a connection built from this configuration uses that username and password.
			return ConnectionConfiguration.to(aName)
					// make sure we have a non-null server value
					.server("embed://")
					.credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME),
					             mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}

	}
}
