/*
 * Serves the /admin paths of the HTTP server. handle builds a KernelAdminConnection for the
 * requesting subject, then switches on the path segment after admin and passes that connection to
 * one handler per area. Each handler reads further segments, query parameters or the body, calls
 * the admin connection, and answers through the request's json, message, text, ok or file output.
 * Unknown paths raise ResourceNotFoundException, and disabled features raise
 * UnsupportedOperationException. Virtual graph and cache paths go to their own endpoint objects
 * when those were supplied. Shutdown is gated by a flag and a super user check.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.NameOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionList;
import com.selrobex.drasator.protocols.http.admin.PermissionsOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SetOfflineOptions;
import com.selrobex.drasator.protocols.http.admin.SetUserPasswordOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import io.undertow.server.handlers.form.FormData;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The administration endpoints, <code>/admin/...</code>: databases and their options, users, roles, permissions,
 * running queries and processes, stored queries and functions, server properties, status and shutdown. Each runs
 * on the kernel's admin connection of the user of the request.
 */
final class AdminEndpoints {

	/**
	 * Used for the per-request admin connection, for creating databases directly, and for reading
	 * configuration properties.
	 */
	private final Kernel mKernel;

	/**
	 * Used here only by shutdown, which closes it before the shutdown action runs.
	 */
	private final DatabaseEndpoints mDatabases;

	/**
	 * When false, the shutdown path always fails, whoever asks.
	 */
	private final boolean mRemoteShutdown;

	/**
	 * Runs last in shutdown, after the databases are closed and the reply message is set.
	 */
	private final Runnable mShutdown;

	/**
	 * The virtual graph administration, null when virtual graphs are not enabled.
	 */
	private final VirtualEndpoints mVirtual;

	/**
	 * The cache administration, null when caches are not enabled.
	 */
	private final CacheEndpoints mCache;

	/**
	 * Virtual and cache endpoints may be null; their paths then fail with
	 * UnsupportedOperationException.
	 */
	AdminEndpoints(final Kernel theKernel, final DatabaseEndpoints theDatabases, final VirtualEndpoints theVirtual, final CacheEndpoints theCache,
	               final boolean theRemoteShutdown, final Runnable theShutdown) {
		mKernel = theKernel;
		mDatabases = theDatabases;
		mVirtual = theVirtual;
		mCache = theCache;
		mRemoteShutdown = theRemoteShutdown;
		mShutdown = theShutdown;
	}

	void handle(final ServerRequest theRequest) throws Exception {
		// A new connection per request, bound to the request's subject, so each admin call runs as
		// that user. Its options and views are empty.
		final AdminConnection aAdmin = new KernelAdminConnection(mKernel, theRequest.subject(), Options.empty(), Views.empty());

		// Segment 1 is the area after admin; for /admin/users/alice/roles it is "users". With no
		// such segment the key is the empty string, which reaches the default not-found case.
		switch (theRequest.size() > 1 ? theRequest.segment(1) : "") {
			case "databases":
				databases(aAdmin, theRequest);
				return;
			case "users":
				users(aAdmin, theRequest);
				return;
			case "roles":
				roles(aAdmin, theRequest);
				return;
			case "permissions":
				permissions(aAdmin, theRequest);
				return;
			case "queries":
				queries(aAdmin, theRequest);
				return;
			case "functions":
				functions(aAdmin, theRequest);
				return;
			case "processes":
				processes(aAdmin, theRequest);
				return;
			case "properties":
				properties(aAdmin, theRequest);
				return;
			case "virtual_graphs":
				// virtual throws when virtual graphs are off, so these three paths share that
				// check.
				virtual(theRequest).graphs(theRequest);
				return;
			case "data_sources":
				virtual(theRequest).sources(theRequest);
				return;
			case "checkpoint":
				checkpoint(aAdmin, theRequest);
				return;
			case "diagnostics":
				// The body is read by Jackson into a DiagnosticsReport. sendFile then streams the
				// generated zip and deletes it.
				final DiagnosticsReport aReport = new ObjectMapper().readValue(theRequest.bodyAsString(), DiagnosticsReport.class);
				sendFile(theRequest, aAdmin.generateDiagnosticReport(aReport).toPath());
				return;
			case "logs":
				// logOptions turns query parameters into retrieval options. The returned log
				// archive is deleted after sending, like diagnostics.
				sendFile(theRequest, aAdmin.getLogs(logOptions(theRequest)));
				return;
			case "virtual_graphs_compute":
				virtual(theRequest).compute(theRequest);
				return;
			case "cache":
				// A null cache endpoint means caches are off on this server.
				if (mCache == null) {
					throw new UnsupportedOperationException("The cache administration is not available on this server");
				}
				mCache.handle(theRequest);
				return;
			case "catalog":
				// Always fails; catalog administration has no handler here.
				throw new UnsupportedOperationException("The " + theRequest.segment(1) + " administration is not available on this server");
			case "restore":
				// The from, force and name query parameters are passed through; the admin's answer
				// becomes the reply message.
				theRequest.message(aAdmin.restore(theRequest.param("from"), theRequest.flag("force"), theRequest.param("name")));
				return;
			case "status":
				// Comparing from the constant side allows a missing segment 2, which falls to the
				// status branch.
				if ("whoami".equals(theRequest.segment(2))) {
					theRequest.text(aAdmin.whoami());
				}
				else {
					// Only metric flags that are present in the request are set, so absent ones
					// keep the defaults of MetricOptions.
					final Options aOptions = Options.create();
					for (Option<Boolean> aOption : MetricOptions.ALL) {
						if (theRequest.has(aOption.getName())) {
							aOptions.set(aOption, theRequest.flag(aOption.getName()));
						}
					}
					for (Option<List<String>> aOption : ImmutableList.of(MetricOptions.INCLUDE, MetricOptions.EXCLUDE)) {
						if (theRequest.has(aOption.getName())) {
							// include and exclude come as list text. Example: include=[jvm, db]
							// becomes the list jvm, db through list().
							aOptions.set(aOption, list(theRequest.param(aOption.getName())));
						}
					}
					theRequest.status(aAdmin.currentStatus(aOptions));
				}
				return;
			case "token":
				// Any segment other than issuers, or none at all, issues a new token for the
				// requesting user.
				if ("issuers".equals(theRequest.segment(2))) {
					final JsonArray aIssuers = new JsonArray();
					// Each issuer becomes an object with audience, issuerId and usernameField,
					// collected under issuers.
					for (JwtIssuerResponse aIssuer : aAdmin.getTokenManager().getIssuers()) {
						final JsonObject aObj = new JsonObject();
						aObj.addProperty("audience", aIssuer.getAudience());
						aObj.addProperty("issuerId", aIssuer.getIssuerId());
						aObj.addProperty("usernameField", aIssuer.getUsernameField());
						aIssuers.add(aObj);
					}
					final JsonObject aResult = new JsonObject();
					aResult.add("issuers", aIssuers);
					theRequest.json(aResult);
				}
				else {
					final JsonObject aToken = new JsonObject();
					aToken.addProperty("token", aAdmin.getTokenManager().createNewToken());
					theRequest.json(aToken);
				}
				return;
			case "shutdown":
				// shutdown makes its own checks beyond the admin connection.
				shutdown(aAdmin, theRequest);
				return;
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	private void databases(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		// For databases/{db}/{op}, segment 2 is the database and segment 3 the operation; either
		// is null when absent.
		final String aDb = theRequest.segment(2);
		final String aOperation = theRequest.segment(3);

		// The bare databases path creates on POST and lists on any other method. The list is
		// sorted by strings().
		if (aDb == null) {
			if (theRequest.isPost()) {
				create(theRequest);
			}
			else {
				final JsonObject aResult = new JsonObject();
				aResult.add("databases", strings(theAdmin.list()));
				theRequest.json(aResult);
			}
			return;
		}

		// Matched ahead of the per-database operations, so this name is always taken as
		// backup_all, whatever the method.
		if (aDb.equals("backup_all")) {
			final Options aOptions = Options.create();
			final String aBody = theRequest.bodyAsString();
			// The body is optional. Each JSON entry becomes an option through setOption, and a
			// non-primitive value is passed as its JSON text. Example: {"gzip":true,"to":"/b"}
			// sets boolean gzip=true and string to="/b".
			if (!aBody.isEmpty()) {
				for (Map.Entry<String, JsonElement> aOption : JsonParser.parseString(aBody).getAsJsonObject().entrySet()) {
					setOption(aOptions, aOption.getKey(), aOption.getValue().isJsonPrimitive() ? aOption.getValue().getAsString() : aOption.getValue().toString());
				}
			}
			theRequest.message(theAdmin.backupAll(aOptions));
			return;
		}

		// With no operation, only DELETE is served, and it drops the database; other methods get
		// not found.
		if (aOperation == null) {
			if (theRequest.isDelete()) {
				theRequest.message(theAdmin.drop(aDb));
				return;
			}
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		switch (aOperation) {
			case "options":
				// POST sets each sent option in turn. The reply is the message of the last one
				// set, or a fixed text when the body held none.
				if (theRequest.isPost()) {
					final Metadata aOptions = JSON.fromJsonString(theRequest.bodyAsString(), MetadataOptions.class).getMetadata();
					String aMessage = null;
					for (MetaProperty<Object> aOption : aOptions) {
						aMessage = theAdmin.set(aDb, aOption, aOptions.get(aOption));
					}
					theRequest.message(aMessage == null ? "No option was set" : aMessage);
				}
				else {
					// Any other method reads a JSON object from the body whose keys name the
					// wanted options; their values are ignored. Unknown names are skipped, so they
					// are left out of the answer rather than failing.
					final JsonObject aNames = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
					final List<MetaProperty<?>> aOptions = new ArrayList<>();
					for (String aName : aNames.keySet()) {
						final MetaProperty<?> aOption = MetaProperties.get(aName);
						if (aOption != null) {
							aOptions.add(aOption);
						}
					}
					theRequest.json(JSON.getGson().toJsonTree(new MetadataOptions(theAdmin.get(aDb, aOptions))));
				}
				return;
			case "online":
				theRequest.message(theAdmin.online(aDb));
				return;
			case "offline":
				// When the body yields no object the timeout is 0. The timeout is always taken as
				// milliseconds.
				final SetOfflineOptions aOffline = JSON.fromJsonString(theRequest.bodyAsString(), SetOfflineOptions.class);
				theRequest.message(theAdmin.offline(aDb, aOffline == null ? 0 : aOffline.getTimeout(), TimeUnit.MILLISECONDS));
				return;
			case "optimize":
				// An empty body optimizes with empty metadata; otherwise the body's options are
				// passed.
				final String aBody = theRequest.bodyAsString();
				theRequest.message(theAdmin.optimize(aDb, aBody.isEmpty() ? Metadata.empty() : JSON.fromJsonString(aBody, MetadataOptions.class).getMetadata()));
				return;
			case "repair":
				theRequest.message(theAdmin.repair(aDb));
				return;
			case "verify":
				theRequest.message(theAdmin.verify(aDb));
				return;
			case "rename":
				// The body is the new name as plain text, trimmed of surrounding whitespace.
				theAdmin.renameDatabase(aDb, theRequest.bodyAsString().trim());
				theRequest.message("Database " + aDb + " renamed");
				return;
			case "backup":
				// Every query parameter except to becomes an option from its first value only. For
				// example, gzip=true&gzip=false gives gzip=true.
				final Options aBackupOptions = Options.create();
				theRequest.params().forEach((aName, aValues) -> {
					if (!aName.equals("to")) {
						setOption(aBackupOptions, aName, aValues.get(0));
					}
				});
				// A missing to parameter becomes an empty Optional, so the admin connection picks
				// the destination.
				theRequest.message(theAdmin.backup(aDb, Optional.ofNullable(theRequest.param("to")), aBackupOptions));
				return;
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * Create a database from the JSON part <code>root</code> of a multipart body ({@link CreateDBOptions}), bulk
	 * loading the files it names: sent in the other parts, or read from the server's file system.
	 */
	private void create(final ServerRequest theRequest) throws Exception {
		// The root JSON is read from a form part named root, from the file for an uploaded part or
		// from the field value otherwise. It falls back to the whole body when there is no form or
		// no root part.
		final FormData aForm = theRequest.form();
		final String aRoot = aForm != null && aForm.getFirst("root") != null
		                     ? (aForm.getFirst("root").isFileItem() ? new String(java.nio.file.Files.readAllBytes(aForm.getFirst("root").getFileItem().getFile()), StandardCharsets.UTF_8) : aForm.getFirst("root").getValue())
		                     : theRequest.bodyAsString();
		final CreateDBOptions aOptions = JSON.fromJsonString(aRoot, CreateDBOptions.class);

		// The options' metadata is copied, so setting the name does not change the parsed object.
		// The name from the options always replaces any name inside the metadata.
		final Metadata aMetadata = aOptions.getOptions() == null ? Metadata.create() : aOptions.getOptions().getMetadata().copy();
		aMetadata.set(DatabaseOptions.NAME, aOptions.getDBName());

		final Map<Path, Resource> aContexts = new HashMap<>();
		final List<Path> aPaths = new ArrayList<>();
		if (aOptions.getFiles() != null) {
			for (CreateDBOptions.FileEntry aFile : aOptions.getFiles()) {
				final Path aPath;
				// When files are copied to the server, each named file must arrive as an uploaded
				// part named by its filename. Otherwise the request fails before anything is
				// created.
				if (aOptions.isCopyToServer()) {
					final FormData.FormValue aPart = aForm == null ? null : aForm.getFirst(aFile.getFilename());
					if (aPart == null || !aPart.isFileItem()) {
						throw new IllegalArgumentException("The file " + aFile.getFilename() + " was not sent");
					}
					// the uploaded part keeps its name, whose extension tells the format
					aPath = java.nio.file.Files.createTempDirectory("drasator-upload").resolve(Paths.get(aFile.getFilename()).getFileName());
					java.nio.file.Files.copy(aPart.getFileItem().getFile(), aPath);
				}
				else {
					// Without copying, the filename is a path on the server's own file system,
					// read in place.
					aPath = Paths.get(aFile.getFilename());
				}
				aPaths.add(aPath);
				// A missing context or the word default leaves the file out of the map. The lookup
				// then gives null for it.
				if (aFile.getContext() != null && !aFile.getContext().equals("default")) {
					aContexts.put(aPath, Values.iri(aFile.getContext()));
				}
			}
		}

		// Maps each path to its named context; paths not in the map get null.
		final Function<Path, Resource> aContextParser = aPath -> aContexts.get(aPath);
		try {
			theRequest.message(mKernel.createDatabase(aMetadata, true, aContextParser, aPaths.toArray(new Path[0])));
		}
		finally {
			// Runs whether creation succeeds or fails. Each copy is deleted, then its directory,
			// which is empty by then because it held only that one file.
			if (aOptions.isCopyToServer()) {
				// the copies of the uploaded files are loaded now
				for (Path aPath : aPaths) {
					java.nio.file.Files.deleteIfExists(aPath);
					java.nio.file.Files.deleteIfExists(aPath.getParent());
				}
			}
		}
	}

	private void users(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		// Segment 2 is the user name and segment 3 the operation, as in users/alice/roles.
		final String aUser = theRequest.segment(2);
		final String aOperation = theRequest.segment(3);

		// The bare users path creates from a CreateUserOptions body on POST and lists all users,
		// sorted, otherwise.
		if (aUser == null) {
			if (theRequest.isPost()) {
				final CreateUserOptions aOptions = JSON.fromJsonString(theRequest.bodyAsString(), CreateUserOptions.class);
				theAdmin.getUserManager().addUser(aOptions.getUsername(), aOptions.isSuperuser(), aOptions.getPassword());
				theRequest.ok();
			}
			else {
				final JsonObject aResult = new JsonObject();
				aResult.add("users", strings(theAdmin.getUserManager().getAllUsers()));
				theRequest.json(aResult);
			}
			return;
		}

		if (aUser.equals("valid") && aOperation == null) {
			// the credentials were checked when the request was authenticated
			theRequest.ok();
			return;
		}

		// With no operation, only DELETE is served; other methods get not found.
		if (aOperation == null) {
			if (theRequest.isDelete()) {
				theAdmin.getUserManager().deleteUser(aUser);
				theRequest.ok();
				return;
			}
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		switch (aOperation) {
			case "pwd":
				final SetUserPasswordOptions aPassword = JSON.fromJsonString(theRequest.bodyAsString(), SetUserPasswordOptions.class);
				// Passwords are handed over as char arrays. A missing current password is passed
				// as null.
				theAdmin.getUserManager().changePassword(aUser,
				                                         aPassword.getCurrentPassword() == null ? null : aPassword.getCurrentPassword().toCharArray(),
				                                         aPassword.getPassword().toCharArray());
				theRequest.ok();
				return;
			case "enabled":
				// PUT sets the flag from an EnabledOptions body; any other method reports it.
				if (theRequest.isPut()) {
					theAdmin.getUserManager().setUserEnabled(aUser, JSON.fromJsonString(theRequest.bodyAsString(), EnabledOptions.class).isEnabled());
					theRequest.ok();
				}
				else {
					final EnabledOptions aEnabled = new EnabledOptions();
					aEnabled.setEnabled(theAdmin.getUserManager().isUserEnabled(aUser));
					theRequest.json(aEnabled.toJsonObject());
				}
				return;
			case "auto_created":
				// Reported in an EnabledOptions object, so the answer has the same shape as the
				// enabled one.
				final EnabledOptions aAutoCreated = new EnabledOptions();
				aAutoCreated.setEnabled(theAdmin.getUserManager().isUserAutoCreated(aUser));
				theRequest.json(aAutoCreated.toJsonObject());
				return;
			case "superuser":
				final SuperUserOptions aSuper = new SuperUserOptions();
				aSuper.setSuperuser(theAdmin.getUserManager().isSuperUser(aUser));
				theRequest.json(aSuper.toJsonObject());
				return;
			case "roles":
				// DELETE with a role segment removes that role, POST adds one, and PUT replaces
				// the whole set, where a missing list clears every role. Any other request,
				// including DELETE without a role name, lists the user's roles, sorted.
				if (theRequest.segment(4) != null && theRequest.isDelete()) {
					theAdmin.getUserManager().deleteUserRole(aUser, theRequest.segment(4));
					theRequest.ok();
				}
				else if (theRequest.isPost()) {
					theAdmin.getUserManager().addUserRole(aUser, JSON.fromJsonString(theRequest.bodyAsString(), CreateRoleOptions.class).getRolename());
					theRequest.ok();
				}
				else if (theRequest.isPut()) {
					final RoleListingOptions aRoles = JSON.fromJsonString(theRequest.bodyAsString(), RoleListingOptions.class);
					theAdmin.getUserManager().setUserRoles(aUser, aRoles.getRoles() == null ? new ArrayList<>() : aRoles.getRoles());
					theRequest.ok();
				}
				else {
					final JsonObject aResult = new JsonObject();
					aResult.add("roles", strings(theAdmin.getUserManager().getUserRoles(aUser)));
					theRequest.json(aResult);
				}
				return;
			default:
				throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	private void roles(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		final String aRole = theRequest.segment(2);

		// The bare roles path adds a role on POST and lists all roles, sorted, otherwise.
		if (aRole == null) {
			if (theRequest.isPost()) {
				theAdmin.getRoleManager().addRole(JSON.fromJsonString(theRequest.bodyAsString(), CreateRoleOptions.class).getRolename());
				theRequest.ok();
			}
			else {
				final JsonObject aResult = new JsonObject();
				aResult.add("roles", strings(theAdmin.getRoleManager().getAllRoles()));
				theRequest.json(aResult);
			}
		}
		else if (theRequest.isDelete()) {
			// The force query flag is passed to deleteRole as given.
			theAdmin.getRoleManager().deleteRole(aRole, theRequest.flag("force"));
			theRequest.ok();
		}
		else if ("users".equals(theRequest.segment(3))) {
			final JsonObject aResult = new JsonObject();
			aResult.add("users", strings(theAdmin.getRoleManager().getUsersWithRole(aRole)));
			theRequest.json(aResult);
		}
		else {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * <code>permissions/{user|role}/{name}</code> (list, PUT adds), <code>.../delete</code> (POST removes),
	 * <code>permissions/effective/user/{name}</code>.
	 */
	private void permissions(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		final String aKind = theRequest.segment(2);

		if ("effective".equals(aKind)) {
			// For permissions/effective/user/alice the name is segment 4; segment 3 is not read.
			theRequest.json(PermissionList.toPermissionList(theAdmin.getPermissionManager().getEffectiveUserPerms(theRequest.segment(4))).toJsonObject());
			return;
		}

		final String aSubject = theRequest.segment(3);
		// Only user and role are accepted kinds, and a name must follow.
		if (aSubject == null || !("user".equals(aKind) || "role".equals(aKind))) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
		final boolean aUser = "user".equals(aKind);

		if (theRequest.isGet()) {
			final Collection<Permission> aPermissions = aUser
			                                            ? theAdmin.getPermissionManager().getUserPerms(aSubject)
			                                            : theAdmin.getPermissionManager().getRolePerms(aSubject);
			theRequest.json(PermissionList.toPermissionList(aPermissions).toJsonObject());
			return;
		}

		// Every method other than GET reads a PermissionsOptions body for the named subject. A
		// delete segment removes the permission; without it, any method adds it.
		final Permission aPermission = PermissionsOptions.toPermission(aSubject, JSON.fromJsonString(theRequest.bodyAsString(), PermissionsOptions.class));
		final boolean aDelete = "delete".equals(theRequest.segment(4));
		if (aUser) {
			if (aDelete) {
				theAdmin.getPermissionManager().deleteUserPerm(aPermission);
			}
			else {
				theAdmin.getPermissionManager().addUserPerm(aPermission);
			}
		}
		else {
			if (aDelete) {
				theAdmin.getPermissionManager().deleteRolePerm(aPermission);
			}
			else {
				theAdmin.getPermissionManager().addRolePerm(aPermission);
			}
		}
		theRequest.ok();
	}

	/**
	 * Running queries (<code>queries</code>, <code>queries/{id}</code>) and stored queries
	 * (<code>queries/stored[/{name}]</code>, exchanged as Turtle).
	 */
	private void queries(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		final String aId = theRequest.segment(2);

		// The bare queries path lists every running query the admin connection reports.
		if (aId == null) {
			theRequest.json(new QueryListingOptions(theAdmin.getQueryManager().getAllQueries()).toJsonObject());
		}
		else if (aId.equals("stored")) {
			storedQueries(theAdmin, theRequest, theRequest.segment(3));
		}
		else if (theRequest.isDelete()) {
			// DELETE on queries/{id} kills that query.
			theAdmin.getQueryManager().killQuery(aId);
			theRequest.ok();
		}
		else {
			// An unknown id gives not found. The verbose flag controls the detail of the answer.
			final QueryInfo aInfo = theAdmin.getQueryManager().getQuery(aId);
			if (aInfo == null) {
				throw new ResourceNotFoundException("Query not found: " + aId);
			}
			theRequest.json(new QueryInfoOptions(aInfo, theRequest.flag("verbose")).toJsonObject());
		}
	}

	private void storedQueries(final AdminConnection theAdmin, final ServerRequest theRequest, final String theName) throws Exception {
		if (theRequest.isGet()) {
			// A LinkedHashSet keeps the statements in the order written and drops duplicates
			// shared between queries.
			final Set<Statement> aGraph = new LinkedHashSet<>();
			if (theName == null) {
				// The optional db parameter is passed as an Optional, so an absent one lists
				// without a database filter.
				theAdmin.getStoredQueries().list(Optional.ofNullable(theRequest.param("db"))).forEach(aQuery -> aGraph.addAll(StoredQueryIO.toRDF(aQuery, true)));
			}
			else {
				final StoredQuery aQuery = theAdmin.getStoredQueries().get(theName);
				if (aQuery == null) {
					throw new ResourceNotFoundException("Stored query not found: " + theName);
				}
				aGraph.addAll(StoredQueryIO.toRDF(aQuery, true));
			}
			theRequest.send(200, RDFFormats.TURTLE.defaultMimeType(), RDFWriters.toString(aGraph, RDFFormats.TURTLE));
		}
		else if (theRequest.isDelete()) {
			// DELETE without a name clears every stored query.
			if (theName == null) {
				theAdmin.getStoredQueries().clear();
			}
			else {
				theAdmin.getStoredQueries().remove(theName);
			}
			theRequest.ok();
		}
		else if (theName != null) {
			// POST queries/stored/{name} renames
			theAdmin.getStoredQueries().rename(theName, JSON.fromJsonString(theRequest.bodyAsString(), NameOptions.class).getName());
			theRequest.ok();
		}
		else {
			// POST or PUT on the bare path parses a Turtle body that may define several queries.
			// PUT updates each query and POST adds each one.
			final Set<Statement> aGraph = RDFParsers.read(new ByteArrayInputStream(theRequest.bodyAsString().getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE);
			for (StoredQuery aQuery : StoredQueryIO.fromRDF(aGraph)) {
				if (theRequest.isPut()) {
					theAdmin.getStoredQueries().update(aQuery);
				}
				else {
					theAdmin.getStoredQueries().add(aQuery);
				}
			}
			theRequest.ok();
		}
	}

	/**
	 * Stored functions, <code>functions/stored[?name=]</code>, exchanged as their definitions.
	 */
	private void functions(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		// Only functions/stored is served; the function name comes from the name query parameter,
		// not a path segment.
		if (!"stored".equals(theRequest.segment(2))) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
		final String aName = theRequest.param("name");

		if (theRequest.isGet()) {
			if (aName != null) {
				final StoredFunction aFunction = theAdmin.getStoredFunctions().get(aName);
				if (aFunction == null) {
					throw new ResourceNotFoundException("Stored function not found: " + aName);
				}
				theRequest.text(aFunction.getDefinition());
			}
			else {
				final StringBuilder aDefinitions = new StringBuilder();
				// Definitions are joined with newlines, and the trailing newline is trimmed off.
				theAdmin.getStoredFunctions().forEach(aFunction -> aDefinitions.append(aFunction.getDefinition()).append('\n'));
				theRequest.text(aDefinitions.toString().trim());
			}
		}
		else if (theRequest.isDelete()) {
			if (aName != null) {
				theAdmin.getStoredFunctions().remove(aName);
			}
			else {
				theAdmin.getStoredFunctions().clear();
			}
			theRequest.ok();
		}
		else {
			// Any method other than GET or DELETE loads the body's definitions.
			theAdmin.getStoredFunctions().load(theRequest.bodyAsString());
			theRequest.ok();
		}
	}

	private void processes(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		final String aId = theRequest.segment(2);

		if (aId == null) {
			// each as a ProcessInfo, which its serializer is registered for (a list's elements are written as their classes)
			final JsonArray aProcesses = new JsonArray();
			// The all flag sets SHOW_ALL. Each process is serialized as a ProcessInfo before being
			// added.
			theAdmin.getProcessManager().getAllProcesses(Options.of(ProcessManager.SHOW_ALL, theRequest.flag("all"))).forEach(aInfo -> aProcesses.add(JSON.toJson(aInfo, ProcessInfo.class)));
			theRequest.json(aProcesses);
		}
		else if (theRequest.isDelete()) {
			// DELETE on processes/{id} cancels the process; any other method reports it, or gives
			// not found.
			theAdmin.getProcessManager().cancelProcess(aId);
			theRequest.ok();
		}
		else {
			final ProcessInfo aInfo = theAdmin.getProcessManager().getProcess(aId);
			if (aInfo == null) {
				throw new ResourceNotFoundException("Process not found: " + aId);
			}
			theRequest.json(JSON.toJson(aInfo, ProcessInfo.class));
		}
	}

	private void properties(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		if (theRequest.isPost()) {
			// POST sets each entry of a JSON object, with its value taken as a string. The reply
			// is the last message, or a fixed text when the object is empty.
			final JsonObject aProperties = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
			String aMessage = null;
			for (Map.Entry<String, JsonElement> aProperty : aProperties.entrySet()) {
				aMessage = theAdmin.setProperty(aProperty.getKey(), aProperty.getValue().getAsString());
			}
			theRequest.message(aMessage == null ? "No property was set" : aMessage);
		}
		else {
			final JsonObject aResult = new JsonObject();
			// Repeated name parameters are merged by the set. Values come from the kernel's
			// configuration, and names without a value are left out.
			final Set<String> aNames = new HashSet<>(theRequest.params("name"));
			for (String aName : aNames) {
				final String aValue = mKernel.getConfiguration().getProperty(aName);
				if (aValue != null) {
					aResult.addProperty(aName, aValue);
				}
			}
			theRequest.json(aResult);
		}
	}

	/**
	 * <code>checkpoint/{db}</code>: list (GET) and create (POST, with a message) the checkpoints of a database;
	 * <code>checkpoint/{db}/{name}</code> (PUT) restores one. The body is the client's options as Gson writes them,
	 * their values by name under <code>mValues</code>.
	 */
	private void checkpoint(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		final String aDb = theRequest.segment(2);
		if (aDb == null) {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}

		final Map<String, String> aValues = new HashMap<>();
		// A GET never reads the body, so only the path chooses the list operation.
		final String aBody = theRequest.isGet() ? "" : theRequest.bodyAsString();
		if (!aBody.isEmpty()) {
			JsonObject aObj = JsonParser.parseString(aBody).getAsJsonObject();
			// The values may be nested under mValues or sit at the top level. Only primitive
			// values are kept; for example {"a":"true","b":{}} keeps a and drops b.
			if (aObj.has("mValues") && aObj.get("mValues").isJsonObject()) {
				aObj = aObj.getAsJsonObject("mValues");
			}
			for (Map.Entry<String, JsonElement> aValue : aObj.entrySet()) {
				if (aValue.getValue().isJsonPrimitive()) {
					aValues.put(aValue.getKey(), aValue.getValue().getAsString());
				}
			}
		}

		final Options aOptions = Options.create();
		final String aKey;
		if (theRequest.isGet()) {
			aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "list");
			aKey = "checkpoints";
		}
		else if (theRequest.isPut()) {
			aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "restore");
			aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT, theRequest.segment(3));
			// A missing flag reads as false, since Boolean.parseBoolean(null) is false.
			aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_TRANSACTIONS, Boolean.parseBoolean(aValues.get(CheckpointOptions.CHECKPOINT_RESTORE_TRANSACTIONS.getName())));
			aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_NAMING, Boolean.parseBoolean(aValues.get(CheckpointOptions.CHECKPOINT_RESTORE_NAMING.getName())));
			// The transaction id is set only when sent, so otherwise the option keeps its default.
			if (aValues.containsKey(CheckpointOptions.CHECKPOINT_TXID.getName())) {
				aOptions.set(CheckpointOptions.CHECKPOINT_TXID, aValues.get(CheckpointOptions.CHECKPOINT_TXID.getName()));
			}
			aKey = "checkpoint";
		}
		else {
			aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "create");
			// Any other method creates a checkpoint, with an empty message when none was sent.
			aOptions.set(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE, aValues.getOrDefault(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE.getName(), ""));
			aKey = "checkpoint";
		}

		final JsonObject aResult = new JsonObject();
		// The answer key is checkpoints for the list and checkpoint otherwise; the values are
		// sorted by strings().
		aResult.add(aKey, strings(theAdmin.checkpoint(aDb, aOptions)));
		theRequest.json(aResult);
	}

	/**
	 * The options of a logs request: the log types, whether rotated logs are included, how many lines.
	 */
	private static Options logOptions(final ServerRequest theRequest) {
		final Options aOptions = Options.create();
		if (theRequest.has(LogRetriever.Options.LOG_TYPES.getName())) {
			final Set<LogRetriever.LogType> aTypes = EnumSet.noneOf(LogRetriever.LogType.class);
			// Each value must be the exact name of a LogType; any other name makes valueOf throw
			// IllegalArgumentException.
			theRequest.params(LogRetriever.Options.LOG_TYPES.getName()).forEach(aType -> aTypes.add(LogRetriever.LogType.valueOf(aType)));
			aOptions.set(LogRetriever.Options.LOG_TYPES, aTypes);
		}
		if (theRequest.has(LogRetriever.Options.INCLUDE_ROTATED_LOGS.getName())) {
			aOptions.set(LogRetriever.Options.INCLUDE_ROTATED_LOGS, theRequest.flag(LogRetriever.Options.INCLUDE_ROTATED_LOGS.getName()));
		}
		if (theRequest.has(LogRetriever.Options.LINE_COUNT.getName())) {
			// A line count that is not a whole number throws NumberFormatException.
			aOptions.set(LogRetriever.Options.LINE_COUNT, Integer.parseInt(theRequest.param(LogRetriever.Options.LINE_COUNT.getName())));
		}
		return aOptions;
	}

	/**
	 * Send the file (a zip of diagnostics or logs) and delete it.
	 */
	private static void sendFile(final ServerRequest theRequest, final Path theFile) throws Exception {
		// The zip is streamed as application/zip, and the stream is closed before the file is
		// deleted.
		try (java.io.OutputStream aOut = theRequest.output("application/zip")) {
			java.nio.file.Files.copy(theFile, aOut);
		}
		finally {
			// The file is deleted even when sending fails, so no report files are left behind.
			java.nio.file.Files.deleteIfExists(theFile);
		}
	}

	private VirtualEndpoints virtual(final ServerRequest theRequest) {
		// Shared by all virtual graph paths, so each fails the same way when the feature is off.
		if (mVirtual == null) {
			throw new UnsupportedOperationException("Virtual graphs are not enabled on this server");
		}
		return mVirtual;
	}

	/**
	 * Shut the server down, when remote shutdown is enabled and the user is a super user.
	 */
	private void shutdown(final AdminConnection theAdmin, final ServerRequest theRequest) throws Exception {
		// The flag is checked first, so a disabled server refuses even super users.
		if (!mRemoteShutdown) {
			throw new UnsupportedOperationException("Remote shutdown is disabled on this server");
		}
		// Applies its own check on top of the admin connection: only an authenticated super user
		// passes.
		if (theRequest.user() == null || !theAdmin.getUserManager().isSuperUser(theRequest.user())) {
			throw new DrasatorAuthorizationException("Only a super user can shut the server down");
		}
		// Databases are closed before the reply message is set and before the shutdown action
		// runs.
		mDatabases.close();
		theRequest.message("The server is shutting down");
		mShutdown.run();
	}

	/**
	 * Set an option sent as text by its name: <code>true</code> and <code>false</code> are booleans, other values
	 * strings.
	 */
	private static void setOption(final Options theOptions, final String theName, final String theValue) {
		// Case is ignored, so "TRUE" becomes the boolean true. The default given to Option.create
		// fixes its type: false for booleans, the empty string for text. Example: "5" is set as
		// the string "5".
		if ("true".equalsIgnoreCase(theValue) || "false".equalsIgnoreCase(theValue)) {
			theOptions.set(Option.create(theName, false), Boolean.parseBoolean(theValue));
		}
		else {
			theOptions.set(Option.create(theName, ""), theValue);
		}
	}

	/**
	 * A list sent as its text, <code>[a, b]</code>.
	 */
	private static List<String> list(final String theValue) {
		// Brackets are removed only when both are present. Items are trimmed and blanks dropped,
		// so "[a, ,b]" and "a,b" both give a, b, and an empty string gives an empty list.
		final String aItems = theValue.startsWith("[") && theValue.endsWith("]") ? theValue.substring(1, theValue.length() - 1) : theValue;
		final List<String> aList = new ArrayList<>();
		for (String aItem : aItems.split(",")) {
			if (!aItem.trim().isEmpty()) {
				aList.add(aItem.trim());
			}
		}
		return aList;
	}

	private static JsonArray strings(final Collection<String> theValues) {
		final JsonArray aArray = new JsonArray();
		// Sorts a copy in natural order, so listings are stable across calls and the input
		// collection is left unchanged.
		theValues.stream().sorted().collect(Collectors.toList()).forEach(aArray::add);
		return aArray;
	}
}
