/*
 * Declares the administrative operations of an HTTP admin client, combining methods inherited from
 * Client and the user, role, permission, query, process and token manager interfaces with
 * server-wide calls declared here. Databases are addressed by name in the lifecycle calls (create,
 * drop, repair, verify, optimize, online, offline, rename) and in option get and set, while stored
 * queries and functions are managed by their own names. DelegatingHttpAdminClient implements every
 * method by forwarding, so each method added here needs a forwarding method there unless it is
 * given a default body.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface HttpAdminClient extends Client, UserManager, RoleManager, PermissionManager, QueryManager, ProcessManager, TokenManager {

	Collection<String> list() throws DrasatorException;

	String repair(String theDb) throws DrasatorException;

	String verify(String theDb) throws DrasatorException;

	String drop(String theDb) throws DrasatorException;

	/**
	 * Takes the new database's metadata options, a map from each file path to a Resource for bulk
	 * loading, and a flag for copying those files to the server, and returns a String result.
	 */
	String create(String theName, Metadata theDbOptions, Map<Path, Resource> toFilesToBulkLoad, boolean theCopyToServer) throws DrasatorException;

	void renameDatabase(String theOldName, String theNewName) throws DrasatorException;

	String optimize(String theDb, Metadata theOptions) throws DrasatorException;

	String online(String theDb) throws DrasatorException;

	/**
	 * Takes a timeout in milliseconds, unlike online, which takes only the database name.
	 */
	String offline(String theDb, long theTimeoutInMs) throws DrasatorException;

	String set(String theDb, String theOptionName, String theOptionValue) throws DrasatorException;

	/**
	 * Returns metadata for just the option names listed in the collection rather than for every
	 * option of the database.
	 */
	Metadata get(String theDb, Collection<String> theOptionNames) throws DrasatorException;

	/**
	 * backup declares no checked exception, unlike backupAll, so implementations can report its
	 * failures only through unchecked exceptions; the Optional lets callers omit a backup URL.
	 */
	String backup(String theDatabase, Optional<String> theBackupUrl, Options theOptions);

	String backupAll(Options theOptions) throws DrasatorException;

	/**
	 * This overload takes a File while the next takes a String URL, so a call passing a bare null
	 * literal as the location is ambiguous and needs a cast to pick one.
	 */
	String restore(File theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException;

	/**
	 * Restore a backup located on the provided URL.
	 */
	String restore(String theBackupLocation, boolean theOverwrite, String theName) throws DrasatorException;

	/**
	 * Returns a collection of strings and, like backup, declares no checked exception.
	 */
	Collection<String> checkpoint(String theDatabase, Options theOptions);

	/**
	 * setProperty changes one server property and returns a String, while getConfiguration reads
	 * several at once and returns a String to String map for the requested names.
	 */
	String setProperty(String thePropertyName, String theNewValue) throws DrasatorException;

	Map<String, String> getConfiguration(Collection<String> thePropertyNames) throws DrasatorException;

	/**
	 * {@link UserManager#addUser(String, boolean, char[])}
	 */
	@Override
	void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorException;

	/**
	 * {@link UserManager#deleteUser(String)}
	 */
	@Override
	void deleteUser(String theUsername) throws DrasatorException;

	/**
	 * {@link UserManager#getAllUsers()}
	 */
	@Override
	Collection<String> getAllUsers() throws DrasatorException;

	/**
	 * {@link UserManager#changePassword(String, char[], char[])}
	 */
	@Override
	void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorException;

	/**
	 * {@link UserManager#getUserRoles(String)}
	 */
	@Override
	Collection<String> getUserRoles(String theUsername) throws DrasatorException;

	/**
	 * {@link UserManager#setUserRoles(String, Collection)}
	 */
	@Override
	void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorException;

	/**
	 * {@link UserManager#addUserRole(String, String)}
	 */
	@Override
	void addUserRole(String theUserName, String theRole) throws DrasatorException;

	/**
	 * {@link UserManager#deleteUserRole(String, String)}
	 */
	@Override
	void deleteUserRole(String theUserName, String theRole) throws DrasatorException;

	@Override
	boolean isSuperUser(String theUsername) throws DrasatorException;

	@Override
	boolean isUserEnabled(String theUsername) throws DrasatorException;

	@Override
	void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorException;

	/**
	 * {@link RoleManager#addRole(String)}
	 */
	@Override
	void addRole(String theRole) throws DrasatorException;

	/**
	 * {@link RoleManager#deleteRole(String, boolean)}
	 */
	@Override
	void deleteRole(String theRole, boolean isForce) throws DrasatorException;

	/**
	 * {@link RoleManager#getAllRoles()}
	 */
	@Override
	Collection<String> getAllRoles() throws DrasatorException;

	/**
	 * {@link RoleManager#getUsersWithRole(String)}
	 */
	@Override
	Collection<String> getUsersWithRole(String theRole) throws DrasatorException;

	/**
	 * {@link PermissionManager#addRolePerm(Permission)}
	 */
	@Override
	void addRolePerm(Permission thePermission) throws DrasatorException;

	/**
	 * {@link PermissionManager#deleteRolePerm(Permission)}
	 */
	@Override
	void deleteRolePerm(Permission thePermission) throws DrasatorException;

	/**
	 * {@link PermissionManager#addUserPerm(Permission)}
	 */
	@Override
	void addUserPerm(Permission thePermission) throws DrasatorException;

	/**
	 * {@link PermissionManager#deleteUserPerm(Permission)}
	 */
	@Override
	void deleteUserPerm(Permission thePermission) throws DrasatorException;

	/**
	 * {@link PermissionManager#getUserPerms(String)}
	 */
	@Override
	Collection<Permission> getUserPerms(String theUsername) throws DrasatorException;

	/**
	 * {@link PermissionManager#getEffectiveUserPerms(String)}
	 */
	@Override
	Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorException;

	/**
	 * {@link PermissionManager#getRolePerms(String)}
	 */
	@Override
	Collection<Permission> getRolePerms(String theUsername) throws DrasatorException;

    void shutdown() throws DrasatorException;

	/**
	 * Stored queries can be listed for one database through the Optional or for all without it,
	 * and are otherwise addressed by name; add and update both take a whole StoredQuery.
	 */
	Collection<StoredQuery> getStoredQueries(Optional<String> db) throws DrasatorException;

	StoredQuery getStoredQuery(String theQueryName) throws DrasatorException;

	void addStoredQuery(StoredQuery theQuery) throws DrasatorException;

	void updateStoredQuery(StoredQuery theQuery) throws DrasatorException;

	void removeStoredQuery(String theQueryName) throws DrasatorException;

	void renameStoredQuery(String theOldName, String theNewName) throws DrasatorException;

	void clearStoredQueries() throws DrasatorException;

	/**
	 * Stored functions are loaded together from one String by loadStoredFunctions but are listed,
	 * fetched and removed as individual StoredFunction values by name.
	 */
	Collection<StoredFunction> getStoredFunctions() throws DrasatorException;

	StoredFunction getStoredFunction(String theFunctionName) throws DrasatorException;

	void loadStoredFunctions(String theFunctions) throws DrasatorException;

	void removeStoredFunction(String theFunctionName) throws DrasatorException;

	void clearStoredFunctions() throws DrasatorException;

	Map<String, Object> currentStatus(Options theOptions) throws DrasatorException;

	/**
	 * Takes the target location as a String rather than a Path and returns the File that was
	 * produced.
	 */
	File generateDiagnosticsReport(DiagnosticsReport theDiagnosticsReport, String thePath) throws DrasatorException;

	Path getLogs(Options options) throws DrasatorException;

	/**
	 * Declares no checked exception, so it can be called where DrasatorException is not handled.
	 */
	String whoami();
}
