/*
 * Wraps another Kernel and hands each call made here to it, passing arguments through and
 * returning its results, with any exceptions it throws reaching the caller unchanged. The only
 * state is the wrapped kernel, held in one final field set by the constructor. Some methods read
 * that field directly, while the rest call the protected delegate() accessor. A subclass can
 * therefore change behaviour by overriding single methods, or by overriding delegate() to reroute
 * the second group of calls.
 */
package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.memory.memoryblock.MemoryContext;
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
import org.apache.shiro.subject.Subject;

/**
 * A {@link com.selrobex.drasator.Kernel} implementation that simply forwards calls to a delegate Kernel instance
 */
public class ForwardingKernel implements Kernel {

	/**
	 * The wrapped kernel, fixed at construction. The methods from metrics through getConfiguration
	 * read this field directly, so they keep reaching this instance even if a subclass overrides
	 * delegate().
	 */
	private final Kernel mKernel;
	
	/**
	 * The reference is stored as given with no null check, so a null kernel only fails with a
	 * NullPointerException at the first forwarded call.
	 */
	public ForwardingKernel(final Kernel theKernel) {
		mKernel = theKernel;
	}

    @Override
    public MetricRegistry metrics() {
        return mKernel.metrics();
    }

    /**
     * Accessor used by getQueryManager and every method after it. A subclass that overrides it to
     * return another kernel redirects those calls, but not the ones that read mKernel directly.
     */
    protected Kernel delegate() {
		return mKernel;
	}

	@Override
	public String getId() {
		return mKernel.getId();
	}

	@Override
	public UUID getLastAdminTx() {
		return mKernel.getLastAdminTx();
	}

	@Override
	public void updateLastAdminTx(final UUID nodeId) {
		mKernel.updateLastAdminTx(nodeId);
	}

	/**
	 * The caller's Options object is passed on as the same reference, and any DrasatorException
	 * from the wrapped kernel propagates unchanged.
	 */
	@Override
	public void initialize(final Options theOptions) throws DrasatorException {
		mKernel.initialize(theOptions);
	}

	/**
	 * Listeners are registered on the wrapped kernel, and this wrapper keeps no list of its own.
	 * Unregistering therefore has to go through the same wrapped kernel to find the listener.
	 */
	@Override
	public void registerListener(final KernelEventListener theListener) {
		mKernel.registerListener(theListener);
	}

	@Override
	public void unregisterListener(final KernelEventListener theListener) {
		mKernel.unregisterListener(theListener);
	}

	@Override
	public File getHome() {
		return mKernel.getHome();
	}

	@Override
	public DrasatorConfiguration getConfiguration() {
		return mKernel.getConfiguration();
	}

	/**
	 * From here on every call goes through delegate() rather than the field.
	 */
	@Override
	public KernelQueryManager getQueryManager() {
		return delegate().getQueryManager();
	}

	@Override
	public KernelProcessManager getProcessManager() {
		return delegate().getProcessManager();
	}

	@Override
	public StoredQueries getStoredQueries() {
		return delegate().getStoredQueries();
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return delegate().getStoredFunctions();
	}

	@Override
	public ServerUserManager getUserManager() {
		return delegate().getUserManager();
	}

	@Override
	public ApiTokenManager getApiTokenManager() {
		return delegate().getApiTokenManager();
	}

	@Override
	public RoleManager getRoleManager() {
		return delegate().getRoleManager();
	}

	@Override
	public PermissionManager getPermissionManager() {
		return delegate().getPermissionManager();
	}

	@Override
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		return delegate().getSecurityManager();
	}

	@Override
	public String createDatabase(final Metadata theDbOptions) throws DrasatorException {
		return delegate().createDatabase(theDbOptions);
	}

	/**
	 * The varargs parameter arrives as an array and is handed on as that same array. A call with
	 * no paths gives the wrapped kernel an empty array.
	 */
	@Override
	public String createDatabase(final Metadata theMetadata,
								 final boolean theFilesCopied,
								 final Function<Path, Resource> theContexts,
								 final Path... theFilesToBulkLoad) throws DrasatorException {
		return delegate().createDatabase(theMetadata, theFilesCopied, theContexts, theFilesToBulkLoad);
	}

	@Override
	public void renameDatabase(final String from, final String to) throws DrasatorException {
		delegate().renameDatabase(from, to);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return delegate().list();
	}

	@Override
	public boolean isShutdown() {
		return delegate().isShutdown();
	}

	@Override
	public void shutdown() throws DrasatorException {
		delegate().shutdown();
	}

	/**
	 * Each of the three restore overloads forwards to the overload with the same parameters. This
	 * class never picks between them or converts a location string into a File.
	 */
	@Override
	public String restore(final File theBackupDir, final boolean theOverwrite, final String theDbName) throws DrasatorException {
		return delegate().restore(theBackupDir, theOverwrite, theDbName);
	}

	@Override
	public String restore(final String theBackupLocation, final boolean theOverwrite, final String theDbName) throws DrasatorException {
		return delegate().restore(theBackupLocation, theOverwrite, theDbName);
	}

	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, final String theDbName, final boolean theKeepOriginalCreator) throws DrasatorException {
		return delegate().restore(theBackup, theOverwrite, theDbName, theKeepOriginalCreator);
	}

	/**
	 * The Optional destination is forwarded as is, so an empty Optional reaches the wrapped kernel
	 * unchanged.
	 */
	@Override
	public String backup(final String theDb, final Optional<String> theDestinationFragment, final Options theOptions) throws DrasatorException {
		return delegate().backup(theDb, theDestinationFragment, theOptions);
	}

	@Override
	public String backup(final String theDb, final Backup.BackupSink theBackupSink, final Options theOptions) throws DrasatorException {
		return delegate().backup(theDb, theBackupSink, theOptions);
	}

	@Override
	public String backupAll(final Options theOptions) throws DrasatorException {
		return delegate().backupAll(theOptions);
	}

	@Override
	public Collection<String> checkpoint(final String theDb, final Options theOptions) throws DrasatorException {
		return delegate().checkpoint(theDb, theOptions);
	}

	@Override
	public void migrate(final File theSourceDir) throws DrasatorException {
		delegate().migrate(theSourceDir);
	}

	@Override
	public void drop(final String theDb) throws DrasatorException {
		delegate().drop(theDb);
	}

	@Override
	public String repair(final String theDb) throws DrasatorException {
		return delegate().repair(theDb);
	}

	@Override
	public String verify(final String theDb) throws DrasatorException {
		return delegate().verify(theDb);
	}

	@Override
	public String online(final String theDbName) throws DrasatorException {
		return delegate().online(theDbName);
	}

	/**
	 * The timeout and its unit are forwarded without conversion. For example, 30 with SECONDS
	 * arrives as 30 SECONDS, not as milliseconds.
	 */
	@Override
	public String offline(final String theDbName, final long timeout, final TimeUnit timeUnit) throws DrasatorException {
		return delegate().offline(theDbName, timeout, timeUnit);
	}

	@Override
	public void optimize(final String theDbName, final Metadata theOptions) throws DrasatorException {
		delegate().optimize(theDbName, theOptions);
	}

	@Override
	public Metadata getOptions(final String theDbName, final Set<MetaProperty<?>> theOptions) throws DrasatorException {
		return delegate().getOptions(theDbName, theOptions);
	}

	@Override
	public Metadata getAllOptions(final String theDbName) throws DrasatorException {
		return delegate().getAllOptions(theDbName);
	}

	/**
	 * The type parameter T ties the option to its value at compile time, so a
	 * MetaProperty<Integer> only accepts an Integer. The same binding is kept when forwarding.
	 */
	@Override
	public <T> void setOption(final String theDb, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		delegate().setOption(theDb, theOption, theValue);
	}

	@Override
	public void setConfigurationProperty(final String thePropertyName, final String theValue) throws DrasatorException {
		delegate().setConfigurationProperty(thePropertyName, theValue);
	}

	@Override
	public DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException {
		return delegate().getConnection(theDb, theOptions);
	}

	@Override
	public Database getDatabase(final String theDbName) {
		return delegate().getDatabase(theDbName);
	}

	@Override
	public Options authenticate(final String theApiToken, final boolean readOnly) throws DrasatorException {
		return delegate().authenticate(theApiToken, readOnly);
	}

	/**
	 * Authentication failures come from the wrapped kernel as DrasatorAuthenticationException. The
	 * Subject it returns is passed back untouched.
	 */
	@Override
	public Subject login(final String theSourceIP, final AuthenticationToken theAuthToken) throws DrasatorAuthenticationException {
		return delegate().login(theSourceIP, theAuthToken);
	}

	@Override
	public void logout() {
		delegate().logout();
	}

	/**
	 * The returned map is whatever object the wrapped kernel builds; this wrapper neither copies
	 * nor filters it.
	 */
	@Override
	public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) {
		return delegate().currentStatus(theIncludeDbStatus);
	}

	@Override
	public void setServerOptions(final Options theOptions) throws DrasatorException {
		delegate().setServerOptions(theOptions);
	}

	@Override
	public Options getServerOptions() {
		return delegate().getServerOptions();
	}

	@Override
	public MemoryContext getMemoryContext() {
		return delegate().getMemoryContext();
	}

	@Override
	public Collection<TxInfo> getTransactions(final String theDbName) {
		return delegate().getTransactions(theDbName);
	}

	@Override
	public boolean isHealthy() {
		return delegate().isHealthy();
	}

	@Override
	public FunctionRegistry getFunctionRegistry() {
		return delegate().getFunctionRegistry();
	}

	@Override
	public ServiceRegistry getServiceRegistry() {
		return delegate().getServiceRegistry();
	}

	@Override
	public CancellationManager getCancellationManager() {
		return delegate().getCancellationManager();
	}

	@Override
	public DrasatorLicense getLicense() {
		return delegate().getLicense();
	}

	@Override
	public File generateDiagnosticsReport(final DiagnosticsReport theDiagnosticsReport) {
		return delegate().generateDiagnosticsReport(theDiagnosticsReport);
	}

	/**
	 * The Options are passed on as given, and the Path returned is the wrapped kernel's own
	 * result.
	 */
	@Override
	public Path getLogs(final Options options) {
		return delegate().getLogs(options);
	}

	@Override
	public void setNodeSystemInfoKey(final String variableName, final String variableValue) {
		delegate().setNodeSystemInfoKey(variableName, variableValue);
	}

	@Override
	public String getNodeSystemInfoKey(final String variableName) {
		return delegate().getNodeSystemInfoKey(variableName);
	}

	@Override
	public boolean isUserApiCall() {
		return delegate().isUserApiCall();
	}

	/**
	 * Last forwarder; like the rest, it adds no caching, so each call reaches the wrapped kernel
	 * again.
	 */
	@Override
	public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
		return delegate().getPasswordPolicyEnforcer();
	}
}
