/*
 * Presents a full HttpAdminClient by forwarding each call to another HttpAdminClient given at
 * construction. Every method, including connect, execute and close, passes its arguments unchanged
 * to that one delegate and returns its result or lets its exceptions propagate, so the wrapper
 * adds no state, checks or ordering of its own. Any call order the delegate needs, such as
 * connecting before admin calls, still applies through this class. A subclass can override single
 * methods to change one operation while the rest keep forwarding.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

/**
 * The class is not final, so a subclass that overrides one method still inherits plain forwarding
 * for all the others, and an override can call super to reach the delegate.
 */
public class DelegatingHttpAdminClient implements HttpAdminClient {

	/**
	 * The single delegate shared by every method; the field is final and assigned only in the
	 * constructor, so the target never changes during the wrapper's life.
	 */
	private final HttpAdminClient mClient;

	/**
	 * The delegate is stored as given with no null check, so a null delegate is accepted here and
	 * only fails, as a NullPointerException, at the first forwarded call.
	 */
	public DelegatingHttpAdminClient(final HttpAdminClient theDelegate) {
		mClient = theDelegate;
	}

	@Override
	public void addRole(String theRole) throws DrasatorException {
		mClient.addRole(theRole);
	}

	@Override
	public void addRolePerm(Permission thePermission) throws DrasatorException {
		mClient.addRolePerm(thePermission);
	}

	@Override
	public void addStoredQuery(StoredQuery theQuery) throws DrasatorException {
		mClient.addStoredQuery(theQuery);
	}

	@Override
	public void updateStoredQuery(StoredQuery theQuery) throws DrasatorException {
		mClient.updateStoredQuery(theQuery);
	}

	@Override
	public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorException {
		// The same password array object reaches the delegate; this class neither copies nor
		// clears it, so whatever the delegate does to the array is visible to the caller.
		mClient.addUser(theUsername, theSuperuser, thePassword);
	}

	@Override
	public void addUserPerm(Permission thePermission) throws DrasatorException {
		mClient.addUserPerm(thePermission);
	}

	@Override
	public void addUserRole(String theUserName, String theRole) throws DrasatorException {
		mClient.addUserRole(theUserName, theRole);
	}

	@Override
	public String backup(final String theDatabase, final Optional<String> theBackupUrl, final Options theOptions) {
		// Unlike most calls here, backup declares no checked DrasatorException, and neither do
		// checkpoint, execute, whoami, isUserAutoCreated, filterProcesses, createNewToken or
		// getIssuers, so failures from the delegate surface only as unchecked exceptions; an empty
		// Optional URL is passed through as is.
		return mClient.backup(theDatabase, theBackupUrl, theOptions);
	}

	@Override
	public String backupAll(Options theOptions) throws DrasatorException {
		return mClient.backupAll(theOptions);
	}

	@Override
	public void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorException {
		mClient.changePassword(theUsername, theCurrentPassword, theNewPassword);
	}

	@Override
	public void clearStoredQueries() throws DrasatorException {
		mClient.clearStoredQueries();
	}

	@Override
	public Collection<StoredFunction> getStoredFunctions() throws DrasatorException {
		return mClient.getStoredFunctions();
	}

	@Override
	public StoredFunction getStoredFunction(final String theFunctionName) throws DrasatorException{
		return mClient.getStoredFunction(theFunctionName);
	}

	@Override
	public void loadStoredFunctions(final String theFunctions) throws DrasatorException {
		mClient.loadStoredFunctions(theFunctions);
	}

	@Override
	public void removeStoredFunction(final String theFunctionName) throws DrasatorException {
		mClient.removeStoredFunction(theFunctionName);
	}

	@Override
	public void clearStoredFunctions() throws DrasatorException {
		mClient.clearStoredFunctions();
	}

	@Override
	public HttpResponse execute(HttpRequest theMessage) {
		// Returns the delegate's response object untouched; this class does not read or release
		// its entity.
		return mClient.execute(theMessage);
	}

	@Override
	public void close() {
		// Closing the wrapper closes the delegate as well, so a delegate shared by several
		// wrappers is closed for all of them once any one wrapper is closed.
		mClient.close();
	}

	@Override
	public Options connect(Credentials theCredentials) throws DrasatorException {
		// Each connect overload forwards to the matching overload on the delegate, and the
		// returned Options object is the delegate's own, not a copy made here.
		return mClient.connect(theCredentials);
	}

	@Override
	public Options connect(String theUser, char[] thePW) throws DrasatorException {
		return mClient.connect(theUser, thePW);
	}

	@Override
	public HttpContext context() {
		return mClient.context();
	}

	@Override
	public String url(String theRelativePath) {
		return mClient.url(theRelativePath);
	}

	@Override
	public String create(String theName, Metadata theDbOptions, Map<Path, Resource> toFilesToBulkLoad, boolean theCopyToServer)
			throws DrasatorException {
		// The map of files to bulk-load and the copy-to-server flag pass straight through; how
		// files are sent is decided entirely by the delegate.
		return mClient.create(theName, theDbOptions, toFilesToBulkLoad, theCopyToServer);
	}

	@Override
	public void renameDatabase(String theOldName, String theNewName) throws DrasatorException {
		mClient.renameDatabase(theOldName, theNewName);
	}

	@Override
	public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
		return mClient.currentStatus(theOptions);
	}

	@Override
	public File generateDiagnosticsReport(DiagnosticsReport theDiagnosticsReport, String thePath)
			throws DrasatorException {
		return mClient.generateDiagnosticsReport(theDiagnosticsReport, thePath);
	}

	@Override
	public Path getLogs(Options options) throws DrasatorException {
		return mClient.getLogs(options);
	}

	@Override
	public String whoami() {
		return mClient.whoami();
	}

	@Override
	public void deleteRole(String theRole, boolean isForce) throws DrasatorException {
		mClient.deleteRole(theRole, isForce);
	}

	@Override
	public void deleteRolePerm(Permission thePermission) throws DrasatorException {
		mClient.deleteRolePerm(thePermission);
	}

	@Override
	public void deleteUser(String theUsername) throws DrasatorException {
		mClient.deleteUser(theUsername);
	}

	@Override
	public void deleteUserPerm(Permission thePermission) throws DrasatorException {
		mClient.deleteUserPerm(thePermission);
	}

	@Override
	public void deleteUserRole(String theUserName, String theRole) throws DrasatorException {
		mClient.deleteUserRole(theUserName, theRole);
	}

	@Override
	public String drop(String theDb) throws DrasatorException {
		return mClient.drop(theDb);
	}

	@Override
	public Metadata get(String theDb, Collection<String> theOptionNames) throws DrasatorException {
		return mClient.get(theDb, theOptionNames);
	}

	@Override
	public Collection<String> getAllRoles() throws DrasatorException {
		return mClient.getAllRoles();
	}

	@Override
	public Collection<String> getAllUsers() throws DrasatorException {
		return mClient.getAllUsers();
	}

	@Override
	public Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorException {
		return mClient.getEffectiveUserPerms(theUsername);
	}

	@Override
	public Collection<Permission> getRolePerms(String theUsername) throws DrasatorException {
		return mClient.getRolePerms(theUsername);
	}

	@Override
	public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
		return mClient.getValidResourceNamePattern();
	}

	@Override
	public Collection<StoredQuery> getStoredQueries(Optional<String> db) throws DrasatorException {
		return mClient.getStoredQueries(db);
	}

	@Override
	public StoredQuery getStoredQuery(final String theQueryName) throws DrasatorException{
		return mClient.getStoredQuery(theQueryName);
	}

	@Override
	public Collection<Permission> getUserPerms(String theUsername) throws DrasatorException {
		return mClient.getUserPerms(theUsername);
	}

	@Override
	public Collection<String> getUserRoles(String theUsername) throws DrasatorException {
		return mClient.getUserRoles(theUsername);
	}

	@Override
	public Collection<String> getUsersWithRole(String theRole) throws DrasatorException {
		return mClient.getUsersWithRole(theRole);
	}

	@Override
	public boolean isSuperUser(String theUsername) throws DrasatorException {
		return mClient.isSuperUser(theUsername);
	}

	@Override
	public boolean isUserEnabled(String theUsername) throws DrasatorException {
		return mClient.isUserEnabled(theUsername);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mClient.list();
	}

	@Override
	public String offline(String theDb, long theTimeoutInMs) throws DrasatorException {
		// The timeout is forwarded without any range check, so zero or negative values reach the
		// delegate exactly as given.
		return mClient.offline(theDb, theTimeoutInMs);
	}

	@Override
	public String online(String theDb) throws DrasatorException {
		return mClient.online(theDb);
	}

	@Override
	public String optimize(String theDb, Metadata theOptions) throws DrasatorException {
		return mClient.optimize(theDb, theOptions);
	}

	@Override
	public void removeStoredQuery(final String theQueryName) throws DrasatorException{
		mClient.removeStoredQuery(theQueryName);
	}

	@Override
	public void renameStoredQuery(String theOldName, String theNewName) throws DrasatorException {
		mClient.renameStoredQuery(theOldName, theNewName);
	}

	@Override
	public String repair(String theDb) throws DrasatorException {
		return mClient.repair(theDb);
	}

	@Override
	public String verify(String theDb) throws DrasatorException {
		return mClient.verify(theDb);
	}

	@Override
	public String restore(File theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException {
		// Java picks between the two restore overloads by the static type of the first argument, a
		// File here and a String in the next method, and each forwards to the delegate overload of
		// the same type.
		return mClient.restore(theBackupLocation, theOverwrite, theName);
	}

	@Override
	public String restore(String theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException {
		return mClient.restore(theBackupLocation, theOverwrite, theName);
	}

	@Override
	public Collection<String> checkpoint(String theDatabase, Options theOptions) {
		return mClient.checkpoint(theDatabase, theOptions);
	}

	@Override
	public String setProperty(String thePropertyName, String theNewValue) throws DrasatorException {
		return mClient.setProperty(thePropertyName, theNewValue);
	}

	@Override
	public Map<String, String> getConfiguration(Collection<String> thePropertyNames) throws DrasatorException {
		return mClient.getConfiguration(thePropertyNames);
	}

	@Override
	public String set(String theDb, String theOptionName, String theOptionValue) throws DrasatorException {
		return mClient.set(theDb, theOptionName, theOptionValue);
	}

	@Override
	public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorException {
		mClient.setUserEnabled(theUsername, theEnabled);
	}

	@Override
	public boolean isUserAutoCreated(String theUsername) {
		return mClient.isUserAutoCreated(theUsername);
	}

	@Override
	public void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorException {
		mClient.setUserRoles(theUserName, theRoles);
	}

	@Override
	public void shutdown() throws DrasatorException {
		mClient.shutdown();
	}

	@Override
	public Collection<QueryInfo> getAllQueries() throws DrasatorException {
		return mClient.getAllQueries();
	}

	@Override
	public QueryInfo getQuery(String theID) throws DrasatorException {
		return mClient.getQuery(theID);
	}

	@Override
	public void killQuery(String theID) throws DrasatorException {
		mClient.killQuery(theID);
	}

	@Nonnull
	@Override
	public Collection<ProcessInfo> getAllProcesses(Options theOptions) throws DrasatorException {
		// The @Nonnull here is only a declaration; the result is whatever the delegate returns and
		// is not checked, and the same holds for getProcess.
		return mClient.getAllProcesses(theOptions);
	}

	@Override
	public void filterProcesses(Predicate<ProcessInfo> filter, Consumer<ProcessInfo> sink) {
		// Both the predicate and the sink go to the delegate unchanged; matching processes reach
		// the caller only through the delegate's calls to the sink, since this method returns
		// nothing.
		mClient.filterProcesses(filter, sink);
	}

	@Nonnull
	@Override
	public ProcessInfo getProcess(String theID) throws DrasatorException {
		return mClient.getProcess(theID);
	}

	@Override
	public void cancelProcess(String theID) throws DrasatorException {
		mClient.cancelProcess(theID);
	}

	@Override
	public String createNewToken() {
		return mClient.createNewToken();
	}

	@Override
	public List<JwtIssuerResponse> getIssuers() {
		return mClient.getIssuers();
	}
}
