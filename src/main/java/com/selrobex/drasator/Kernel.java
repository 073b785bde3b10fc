package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

/**
 * <p>
 * The kernel that comprises a Drasator database and interactions with it.
 * </p>
 * 
 */
public interface Kernel extends KernelEventBus {

	/**
	 * Passed as a transaction id to mean none; getConnection then sets no TX option.
	 */
	public static final UUID NO_TX = null;
	/**
	 * Values for the reasoning flag of getConnection. Only REASONING_ENABLED sets a reasoning
	 * schema.
	 */
	public static final boolean REASONING_ENABLED = true;
	public static final boolean REASONING_DISABLED = false;
	/**
	 * Values for the read-permission flag of getConnection, stored as MUST_HAVE_READ_PERMISSION.
	 */
	public static final boolean MUST_HAVE_READ = true;
	public static final boolean MUST_HAVE_READ_OR_WRITE = false;
	/**
	 * Passed where a client IP is taken to mean no address.
	 */
	public static final String NO_IP = null;

	/**
	 * Get the server id.
	 * @return the server id.
	 */
	String getId();

	/**
	 * Set the server options
	 * @param theOptions the configuration options
	 */
	void setServerOptions(final Options theOptions) throws DrasatorException;

	void setConfigurationProperty(final String theKey, String theValue) throws DrasatorException;

	/**
	 * Get the server options
	 * 
	 * @return the server options
	 */
	Options getServerOptions();

	/**
	 * Return the most recent admin tx ID
	 * 
	 * @return the most recent admin tx ID
	 */
	UUID getLastAdminTx();

	/**
	 * Updates the last admin tx ID
	 * 
	 * @param theId the new admin tx ID
	 */
	void updateLastAdminTx(UUID theId);

	/**
	 * Initialize the kernel
	 * @param theOptions the options to initialize the kernel
	 * @throws DrasatorException
	 * 					If there is a problem initializing
	 */
	void initialize(Options theOptions) throws DrasatorException;

	/**
	 * Initialize the kernel with default options.
	 * @throws DrasatorException 
	 * 					if there is a problem initializing.
	 */
	default void initialize() throws DrasatorException {
		// Same as initialize(Options) with empty options.
		initialize(Options.empty());
	}

	/**
	 * Get the home directory for this kernel
	 * @return the home directory for this kernel
	 */
	File getHome();

	/**
	 * Get the configuration for this kernel
	 * 
	 * @return the configuration for this kernel
	 */
	DrasatorConfiguration getConfiguration();

	/**
	 * Get the query manager for this kernel
	 * 
	 * @return the query manager for this kernel
	 */
	KernelQueryManager getQueryManager();

	/**
	 * Get the management helper for this kernel
	 * 
	 * @return the management helper for this kernel
	 */
	KernelProcessManager getProcessManager();

	/**
	 * Get the saved queries manager for this kernel
	 * 
	 * @return the saved queries manager for this kernel
	 */
	StoredQueries getStoredQueries();

	/**
	 * Get the stored functions manager for this kernel
	 * 
	 * @return the stored functions manager for this kernel
	 */
	StoredFunctions getStoredFunctions();

	FunctionRegistry getFunctionRegistry();

	ServiceRegistry getServiceRegistry();

	/**
	 * Get the user manager for this kernel
	 * 
	 * @return the user manager for this kernel
	 */
	ServerUserManager getUserManager();

	/**
	 * Get the api token manager for this kernel
	 *
	 * @return the api token manager for this kernel
	 */
	ApiTokenManager getApiTokenManager();

	/**
	 * Get the role manager for this kernel
	 * 
	 * @return the role manager for this kernel
	 */
	RoleManager getRoleManager();

	/**
	 * Get the permission manager for this kernel
	 * 
	 * @return the permission manager for this kernel
	 */
	PermissionManager getPermissionManager();

	/**
	 * Get the security manager for this kernel
	 * 
	 * @return the security manager for this kernel
	 */
	org.apache.shiro.mgt.SecurityManager getSecurityManager();

	String createDatabase(final Metadata theOptions) throws DrasatorException;

	String createDatabase(final Metadata theOptions, boolean theOnline, Function<Path,Resource> theContextParser, Path... thePaths) throws DrasatorException;

	void renameDatabase(String theDb, String theNewName) throws DrasatorException;

	Collection<String> list() throws DrasatorException;

	boolean isShutdown();

	void shutdown() throws DrasatorException;

	String restore(String thePrevious, boolean theVerify, String theDb) throws DrasatorException;

	String restore(File theDirectory, boolean theVerify, String theDb) throws DrasatorException;

	String restore(Backup theSource, boolean theVerify, String theDBName, boolean theInPlace) throws DrasatorException;

	default String backup(final String theDb) throws DrasatorException {
		// Backs up with no destination and empty options.
		return backup(theDb, Optional.empty(), Options.empty());
	}

	Collection<String> checkpoint(String theDb, Options theOptions) throws DrasatorException;

	String backup(String theDb, Optional<String> theDest, Options theOptions) throws DrasatorException;

	String backup(String theDb, Backup.BackupSink theDest, Options theOptions) throws DrasatorException;

	/**
	 * Backup all databases
	 * 
	 * @param theOptions
	 *            backup options
	 * @return the name of the backup location
	 * @throws DrasatorException
	 */
	String backupAll(Options theOptions) throws DrasatorException;

	/**
	 * Migrate databases to the currently supported versions in this server
	 * 
	 * @param theFile
	 *            file containing map of old names to new names.
	 * @throws DrasatorException
	 */
	void migrate(File theFile) throws DrasatorException;

	void drop(String theDatabase) throws DrasatorException;

	String verify(String theDatabase) throws DrasatorException;

	String repair(String theDatabase) throws DrasatorException;

	String online(String theDatabase) throws DrasatorException;

	String offline(String theDatabase, long theTimeout, TimeUnit theUnit) throws DrasatorException;

	void optimize(String theDatabase, Metadata theOptions) throws DrasatorException;

	Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException;

	Metadata getAllOptions(String theDb) throws DrasatorException;

	<T> void setOption(String theDb, MetaProperty<T> theOption, T theValue) throws DrasatorException;

	/**
	 * Builds connection options from the flags. The read-permission requirement is always set, the
	 * reasoning schema "default" only when reasoning is enabled, and TX only for a non-null id.
	 */
	default DatabaseConnection getConnection(String theDb, UUID theTxId, boolean theReasoningType,
			boolean theMustHaveReadPerms) throws DrasatorException {

		Options aOptions = Options.create().set(ConnectionContext.MUST_HAVE_READ_PERMISSION,
				theMustHaveReadPerms);
		// Reasoning off leaves the schema unset rather than setting some other value.
		if (theReasoningType == REASONING_ENABLED) {
			aOptions.set(ConnectionContext.REASONING_SCHEMA, "default");
		}
		if (theTxId != null) {
			aOptions.set(ConnectionContext.TX, theTxId);
		}
		return getConnection(theDb, aOptions);
	}

	/**
	 * Every connection request ends here, including the flag-based overload.
	 */
	DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException;

	Database getDatabase(String theDbName);

	Options authenticate(final String theIP, boolean theCheckActiveKernelFlag) throws DrasatorException;

	default Subject login(String theIP, String theUser, char[] thePassword) throws DrasatorAuthenticationException {
		// Wraps user and password in a Shiro UsernamePasswordToken; the char array is passed as
		// given.
		return login(theIP, new UsernamePasswordToken(theUser, thePassword));
	}

	Subject login(final String theIP, final AuthenticationToken theToken) throws DrasatorAuthenticationException;

	void logout();

	Map<String, Object> currentStatus(boolean theVerbose);

	/**
	 * @return the system metrics.
	 */
	MetricRegistry metrics();

	/**
	 * @return the kernel memory context.
	 */
	MemoryContext getMemoryContext();

	Collection<TxInfo> getTransactions(String theDb);

	boolean isHealthy();

	CancellationManager getCancellationManager();

	DrasatorLicense getLicense();

	File generateDiagnosticsReport(final DiagnosticsReport report);

	Path getLogs(final Options theOptions);

	void setNodeSystemInfoKey(String theKey, String theValue);
	
	String getNodeSystemInfoKey(String theKey);

	boolean isUserApiCall();

	PasswordPolicyEnforcer getPasswordPolicyEnforcer();
}
