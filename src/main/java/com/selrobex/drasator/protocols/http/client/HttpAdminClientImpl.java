/*
 * Turns each administrative operation (databases, users, roles, permissions, queries, processes,
 * stored queries and functions, checkpoints, logs, status) into one HTTP request on a path
 * relative to the server URL, using the request and response helpers inherited from
 * BaseHttpClient. Arguments are packed into option objects, Gson trees, RDF text or query
 * parameters, and the reply comes back as a message string, a string collection, a domain object,
 * a file, or is simply consumed. The one piece of mutable state, mUser, is set by connect and read
 * by changePassword to decide whether the client's own credentials must be swapped. The static
 * helpers at the end turn a Gson tree from the status endpoint into plain Java maps, lists,
 * strings, booleans and numbers.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.ImmutableStoredFunction;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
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
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.StandardSystemProperty;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Every public method is a thin wrapper: it builds a path, sends one request (two for connect),
 * and either discards the body through consumeResponse or converts it into the return type.
 */
public final class HttpAdminClientImpl extends BaseHttpClient implements HttpAdminClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpAdminClientImpl.class);

    /**
     * Sent by the stored-query reads so the server answers in Turtle, which parseResponseAsRDF
     * then reads into statements.
     */
    private static final Header ACCEPT_TURTLE = new BasicHeader("Accept", "text/turtle");
    /**
     * Used only by whoami, whose reply is returned as raw text whatever its media type.
     */
    private static final Header ACCEPT_ALL = new BasicHeader("Accept", "*");

	/**
	 * Starts as the user name of the options the client was made with. changePassword compares against it to decide
	 * whether to reset the context.
	 */
	private String mUser = getOptions().get(ConnectionConfiguration.USERNAME);

	/**
	 * Both constructors are package-private and only forward to BaseHttpClient; mUser is then
	 * filled from the options' user name by its field initializer.
	 */
	HttpAdminClientImpl(URL theURL, Options theOptions) {
		super(theURL, theOptions);
	}

	HttpAdminClientImpl(URL theURL, Options theOptions, Credentials theCredentials) {
		super(theURL, theOptions, theCredentials);
	}

	/**
	 * mUser is updated only after super.connect returns, so a connect that throws leaves the
	 * previous user name in place.
	 */
	@Override
	public Options connect(String theUser, char[] thePW) throws DrasatorException {
		Options aResult = super.connect(theUser, thePW);
		mUser = theUser;

		return aResult;
	}

    /**
     * After the base connection is set up, a GET on users/valid is made and its body discarded, so
     * connecting needs one round trip to the server before the options are returned.
     */
    @Override
    protected Options connect() {
        Options aOptions = super.connect();

        consumeResponse(executeHttpGet("users/valid"));

        return aOptions;
    }

	@Override
	public Collection<String> list() throws DrasatorException {
		HttpResponse theResponse = executeHttpGet("databases");
		// The server replies with a JSON object whose "databases" member is an array of names.
		// convertToStringCollection turns that array into strings.
		JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("databases");
		return convertToStringCollection(aResult);
	}

	@Override
	public void addRole(String theRole) throws DrasatorException {
		// The body is the role-name JSON built by CreateRoleOptions; addUserRole reuses the same
		// body shape for a different path.
		CreateRoleOptions aRoleOptions = new CreateRoleOptions();
        aRoleOptions.setRolename(theRole);
        HttpResponse aResponse = executeHttpPost("roles", aRoleOptions.toJsonObject());
        consumeResponse(aResponse);
		
	}

	@Override
	public void addRolePerm(Permission thePermission) throws DrasatorException {
		// The four permission methods share one body of action name, resource type id and resource
		// names. Adding uses PUT on permissions/role/{subject}, and deleting uses POST on the same
		// path with /delete appended.
		PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());
        // The subject is URL-encoded so names with reserved characters stay a single path segment.
        String aEncodedRole = UrlUtil.encodeUrl(thePermission.getSubject());
        HttpResponse theResponse = executeHttpPut("permissions/role/" + aEncodedRole, aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	@Override
	public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorException {
        // The password is handed over as the char array, and the superuser flag is sent in the
        // same body, so one request creates the user with its privilege level.
        CreateUserOptions aUserOptions = new CreateUserOptions();
        aUserOptions.setSuperuser(theSuperuser);
        aUserOptions.setUsername(theUsername);
        aUserOptions.setPassword(thePassword);
        HttpResponse theResponse = executeHttpPost("users", aUserOptions.toJsonObject());
        consumeResponse(theResponse);
		
	}

	@Override
	public void addUserPerm(Permission thePermission) throws DrasatorException {
		// Same body as addRolePerm; only the path segment changes from role to user.
		PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());
        String aEncodedUser = UrlUtil.encodeUrl(thePermission.getSubject());
		HttpResponse theResponse = executeHttpPut("permissions/user/" + aEncodedUser, aPermOptions.toJsonObject());
        consumeResponse(theResponse);
		
	}

	@Override
	public void changePassword(String theUsername, char[] theCurrentPassword,
			char[] theNewPassword) throws DrasatorException {
		// Both passwords are turned into Strings for the JSON body.
		SetUserPasswordOptions aOptions = new SetUserPasswordOptions();
        aOptions.setCurrentPassword(new String(theCurrentPassword));
        aOptions.setPassword(new String(theNewPassword));
        String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + "/pwd", aOptions.toJsonObject()); 
        consumeResponse(theResponse);
        // Reached only when the server accepted the change. If the changed account is the one this
        // client is connected as, resetContext swaps in the new password so later requests still
        // authenticate. For example, connected as "admin", changing admin's password resets the
        // context, while changing "bob"'s leaves it alone.
        if (mUser.equals(theUsername)) {
            resetContext(theUsername, theNewPassword);
        }
	}

	@Override
	public String create(String theName, Metadata theDbOptions,
			Map<Path, Resource> toFilesToBulkLoad, boolean theCopyToServer) throws DrasatorException {
		// aFileList holds one single-entry map per file, from file key to resource string or null,
		// and aFiles holds the matching local files for upload.
		List<Map<String, String>> aFileList = Lists.newArrayList();
		List<File> aFiles = Lists.newArrayList();
		for (Map.Entry<Path, Resource> anEntry : toFilesToBulkLoad.entrySet()) {
			Map<String, String> aFileMap = Maps.newHashMap();
			// The key depends on who reads the file: with theCopyToServer true only the file name
			// is sent because the file travels in the multipart body, otherwise the absolute path
			// is sent for the server to open. For /data/a.ttl the key is "a.ttl" in the first case
			// and "/data/a.ttl" in the second.
			aFileMap.put(
                    theCopyToServer ? anEntry.getKey().getFileName().toString() : anEntry.getKey().toAbsolutePath().toString(),
                    (anEntry.getValue() != null) ? anEntry.getValue().toString() : null);
			aFileList.add(aFileMap);
			aFiles.add(anEntry.getKey().toFile());
		}

		CreateDBOptions aOptions = new CreateDBOptions(
		                                              new MetadataOptions(theDbOptions),
		                                              aFileList, theCopyToServer);
		aOptions.setDBName(theName);
		// The guard avoids building the JSON string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Sending json: {}", aOptions.toJsonString());
		}
		
		// Local files are attached only when copying to the server. In the other case an empty
		// array is passed and the server works from the absolute paths in the JSON.
		HttpResponse theResponse = executeHttpPostMultipart("databases", 
		        aOptions.toJsonObject(), 
		        theCopyToServer ? aFiles.toArray(new File[aFiles.size()]) : new File[0]);
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public void renameDatabase(String theOldName, String theNewName)
			throws DrasatorException {
		// The old name goes into the path as given and the new name travels as a text/plain body.
		HttpResponse theResponse = executeHttpPost("databases/" + theOldName + "/rename", theNewName, "text/plain");
        consumeResponse(theResponse);
	}

	@Override
	public void deleteRole(String theRole, boolean isForce)
			throws DrasatorException {
	    String aEncodedRole = UrlUtil.encodeUrl(theRole);
	    // The force flag is rendered as "true" or "false" in the query string.
	    HttpResponse theResponse = executeHttpDelete("roles/" + aEncodedRole + "?force=" + isForce);
        consumeResponse(theResponse);
	}

	@Override
	public void deleteRolePerm(Permission thePermission)
			throws DrasatorException {
        PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());
        String aEncodedRole = UrlUtil.encodeUrl(thePermission.getSubject());
        HttpResponse theResponse = executeHttpPost("permissions/role/" + aEncodedRole + "/delete", aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	@Override
	public void deleteUser(String theUsername)
			throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		HttpResponse theResponse = executeHttpDelete("users/" + aEncodedUser);
        consumeResponse(theResponse);		
	}

	@Override
	public void deleteUserPerm(Permission thePermission)
			throws DrasatorException {
		PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());
        String aEncodedUser = UrlUtil.encodeUrl(thePermission.getSubject());
        HttpResponse theResponse = executeHttpPost("permissions/user/" + aEncodedUser + "/delete", aPermOptions.toJsonObject());
        consumeResponse(theResponse);		
	}

	@Override
	public String drop(String theDb) throws DrasatorException {
		// The database name is put into the path as given. The server's message is returned as a
		// string.
		HttpResponse theResponse = executeHttpDelete("databases/" + theDb);
		return returnStringResponseFromMessage(theResponse);
	}

	/**
	 * Fetches the database metadata, allowing users to specify which {@link Metadata} they want
	 * to receive.
	 */
	@Override
	public Metadata get(String theDb, Collection<String> theOptionNames)
			throws DrasatorException {
		// Every requested option name maps to an empty string, so ["a.b", "c"] becomes
		// {"a.b":"","c":""}. An empty collection sends {}.
		Map<String, String> aOptionsMap = Maps.newHashMap();
		for (String anOption : theOptionNames) {
			aOptionsMap.put(anOption, "");
		}
		// A PUT on the options path reads values, while set writes through a POST on the same
		// path.
		HttpResponse theResponse = executeHttpPut("databases/" + theDb + "/options",
		                                          (JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap));
		// The reply is read as MetadataOptions and unwrapped to the Metadata it carries.
		JsonSerializableOptions<MetadataOptions> aResult = parseResponseAsJson(theResponse,
		                                                                       MetadataOptions.class);
		return aResult.getObject().getMetadata();
	}

	@Override
	public Collection<String> getAllRoles() throws DrasatorException {
		HttpResponse theResponse = executeHttpGet("roles");
		JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");
		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getAllUsers() throws DrasatorException {
		HttpResponse theResponse = executeHttpGet("users");
		JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");
		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<Permission> getEffectiveUserPerms(String theUsername)
			throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        HttpResponse theResponse = executeHttpGet("permissions/effective/user/" + aEncodedUser);
        // The three permission getters differ only in path (effective/user, role, user). The
        // subject name is passed to toPermissions together with the parsed list so each Permission
        // carries it.
        return PermissionList.toPermissions(theUsername, 
                parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	@Override
	public Collection<Permission> getRolePerms(String theRoleName)
			throws DrasatorException {
		String aEncodedRole = UrlUtil.encodeUrl(theRoleName);
        HttpResponse theResponse = executeHttpGet("permissions/role/" + aEncodedRole);
        return PermissionList.toPermissions(theRoleName, 
                parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	@Override
	public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
		// Always throws the unchecked UnsupportedOperationException, never the declared
		// DrasatorSecurityException.
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Permission> getUserPerms(String theUsername)
			throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		HttpResponse theResponse = executeHttpGet("permissions/user/" + aEncodedUser);
        return PermissionList.toPermissions(theUsername, 
                parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	@Override
	public Collection<String> getUserRoles(String theUsername)
			throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + "/roles");
		JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");
		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getUsersWithRole(String theRole)
			throws DrasatorException {
		String aEncodedRole = UrlUtil.encodeUrl(theRole);
		HttpResponse theResponse = executeHttpGet("roles/" + aEncodedRole + "/users");
		JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");
		return convertToStringCollection(aResult);
	}

	@Override
	public boolean isSuperUser(String theUsername) throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		// The reply is parsed into a SuperUserOptions box and only its flag is returned.
		HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + "/superuser");
		JsonSerializableOptions<SuperUserOptions> aSuperUserBox = parseResponseAsJson(theResponse,
		                                                                       SuperUserOptions.class);
		return aSuperUserBox.getObject().isSuperuser();			
	}

	@Override
	public boolean isUserEnabled(String theUsername) throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		// The reply is parsed into an EnabledOptions box and only its flag is returned.
		HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + "/enabled");
		JsonSerializableOptions<EnabledOptions> aEnabledBox = parseResponseAsJson(theResponse,
		                                                                       EnabledOptions.class);
		return aEnabledBox.getObject().isEnabled();	
	}

	@Override
	public String repair(String theDb) throws DrasatorException {
		// repair and verify POST with no body to databases/{db}/repair or /verify and return the
		// server's message text.
		HttpResponse theResponse = executeHttpPost("databases/" + theDb + "/repair");
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String verify(String theDb) throws DrasatorException {
		HttpResponse theResponse = executeHttpPost("databases/" + theDb + "/verify");
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String backup(String theDb, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException {
		ApacheHttp.Parameters.ParameterListBuilder aParams = ApacheHttp.Parameters.builder();
		
		// The "to" parameter is present only when a backup URL is given, and it is URL-encoded
		// here before the builder takes it.
		theBackupUrl.ifPresent(theUrl -> aParams.parameter("to", UrlUtil.encodeUrl(theUrl)));

		// Every option in theOptions becomes a query parameter named after the option, with the
		// value's toString.
		theOptions.forEach(theOption -> aParams.parameter(theOption.getName(), theOptions.get(theOption).toString()));
		
		// The builder resolves the parameters against databases/{db}/backup, and the resulting URI
		// string is sent as a PUT without a body.
		HttpResponse theResponse = executeHttpPut(aParams.uri("databases/" + theDb + "/backup").toString());
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
    public String backupAll(Options theOptions) throws DrasatorException {
		// Unlike backup, the options travel as a JSON body instead of query parameters.
		HttpResponse theResponse = executeHttpPut("databases/backup_all", theOptions.toJsonString(), "application/json");
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		// The File variant sends the absolute path of theBackup and the String variant sends the
		// URL-encoded string. Both send force and, only when theName is not null, name.
		aBuilder.parameter("from", theBackup.getAbsolutePath());
		aBuilder.parameter("force", theOverwrite);
		if (theName != null) {
			aBuilder.parameter("name", theName);
		}
		// Parameters.format renders the built list as a query string that is appended after
		// "restore?".
		HttpResponse theResponse = executeHttpPut("restore?" + ApacheHttp.Parameters.format(aBuilder.build()));
			
		return returnStringResponseFromMessage(theResponse);				
	}

	@Override
	public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		try {
			// URLEncoder.encode with a charset name declares UnsupportedEncodingException. Every
			// JVM must support UTF-8, so the catch below is there to satisfy the compiler.
			String aEncodedUrl = URLEncoder.encode(theBackup, "UTF-8");
			aBuilder.parameter("from", aEncodedUrl);
		} catch (UnsupportedEncodingException aEx) {
			throw new DrasatorException("UTF-8 isn't supported");
		}
		aBuilder.parameter("force", theOverwrite);
		if (theName != null) {
			aBuilder.parameter("name", theName);
		}
		HttpResponse theResponse = executeHttpPut("restore?" + ApacheHttp.Parameters.format(aBuilder.build()));
			
		return returnStringResponseFromMessage(theResponse);				
	}

	@Override
	public Collection<String> checkpoint(String theDb, Options theOptions)
			throws DrasatorException {
		JsonArray aResult = new JsonArray();

		// The operation option chooses the request: "list" uses GET, "restore" uses PUT, "create"
		// uses POST. A missing or unknown operation throws before anything is sent.
		if (theOptions.contains(CheckpointOptions.CHECKPOINT_OPERATION)) {
			String operation = theOptions.get(CheckpointOptions.CHECKPOINT_OPERATION);
			switch (operation) {
			case "list": {
				// For operation "list" on database "mydb" this is a GET on checkpoint/mydb, and
				// the names come from the "checkpoints" array.
				HttpResponse theResponse = executeHttpGet("checkpoint/" + theDb);
				aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("checkpoints");
				break;
			}
			case "restore":
				// restoring requires the name of the checkpoint
				if (theOptions.contains(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT)) {
					String checkpointName = theOptions.get(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT);
					// The checkpoint name becomes a path segment, and the whole options object is
					// serialized by Gson as the body.
					HttpResponse theResponse = executeHttpPut("checkpoint/" + theDb + "/" + checkpointName,
							(JsonObject) new GsonBuilder().create().toJsonTree(theOptions));
					aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("checkpoint");
				} else {
					throw new DrasatorException("Checkpoint restore requires name of checkpoint.");
				}
				break;
			case "create": {
				// we only care about a message and nothing else in options
				Options messageOnly = Options.create();
				if (theOptions.contains(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE)) {
					messageOnly.set(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE,
							theOptions.get(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE));
				}
				HttpResponse theResponse = executeHttpPost("checkpoint/" + theDb,
						(JsonObject) new GsonBuilder().create().toJsonTree(messageOnly));
				aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("checkpoint");
				break;
			}
			default:
				throw new DrasatorException("Checkpoint called with unknown operation.");
			}
		} else {
			throw new DrasatorException("Checkpoint called without operation.");
		}

		// All three branches read an array, from "checkpoints" or "checkpoint", and return its
		// elements as strings.
		return convertToStringCollection(aResult);
	}

	@Override
	public String setProperty(String thePropertyName, String theNewValue) throws DrasatorException {
		// The single property is sent as a one-entry JSON object, e.g. {"name":"value"}, and the
		// server's message is returned.
		Map<String, String> aOptionsMap = Maps.newHashMap();
		aOptionsMap.put(thePropertyName, theNewValue);
		HttpResponse theResponse = executeHttpPost("properties", 
				(JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap));
		return returnStringResponseFromMessage(theResponse);
	}
	
	@Override
	public Map<String, String> getConfiguration(Collection<String> thePropertyNames) throws DrasatorException {
        ApacheHttp.Parameters.ParameterListBuilder params = ApacheHttp.Parameters.builder();
		
		// Each requested property adds another "name" parameter, so asking for a and b sends
		// name=a and name=b.
		for (String aPropertyName : thePropertyNames) {
			params.parameter("name", aPropertyName);
		}
		
		HttpResponse theResponse = executeHttpGet(params.uri("properties").toString());

        HashMap<String, String> map = new HashMap<>();
		try {
            // The body is read fully as a string and then parsed. Only IOException is converted
            // into DrasatorException here.
            String aResult = EntityUtils.toString(theResponse.getEntity());

            JsonElement aElement = JsonParser.parseString(aResult);
            // A body that is not a JSON object leaves the map empty. Otherwise each member becomes
            // one entry with its value read as a string.
            if (aElement != null && aElement.isJsonObject()) {
                JsonObject aJsonObject = aElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> aProp : aJsonObject.entrySet()) {
                    map.put(aProp.getKey(), aProp.getValue().getAsString());
                }
            }
		} 		
		catch (IOException theE) {
			throw new DrasatorException(theE);
		}

		return map;
	}

	@Override
	public String offline(String theDb, long theTimeoutInMs) throws DrasatorException {
		// A negative timeout fails with IllegalArgumentException before any request is made. Zero
		// is accepted.
		Preconditions.checkArgument(theTimeoutInMs >= 0, "Timeout cannot be a negative integer");
		SetOfflineOptions aOptions = new SetOfflineOptions();
		aOptions.setTimeout(theTimeoutInMs);
		HttpResponse theResponse = executeHttpPut("databases/" + theDb + "/offline", aOptions.toJsonObject());
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String online(String theDb) throws DrasatorException {
		// PUT with no body; the server's message is returned.
		HttpResponse theResponse = executeHttpPut("databases/" + theDb + "/online");
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String optimize(String theDb, Metadata theOptions)
			throws DrasatorException {
		// The metadata is wrapped in MetadataOptions so it is sent in the same JSON shape that
		// create uses.
		MetadataOptions aOptions = new MetadataOptions(theOptions);
		HttpResponse theResponse = executeHttpPut("databases/" + theDb + "/optimize", aOptions.toJsonObject());
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public String set(String theDb, String theOptionName, String theOptionValue)
			throws DrasatorException {
		// Writes one option as a one-entry JSON object POSTed to the same options path that get
		// reads with PUT.
		Map<String, String> aOptionsMap = new HashMap<>();
		aOptionsMap.put(theOptionName, theOptionValue);
		HttpResponse theResponse = executeHttpPost("databases/" + theDb + "/options", 
				(JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap));
		return returnStringResponseFromMessage(theResponse);
	}

	@Override
	public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorException {
        // The flag is sent as an EnabledOptions body with PUT, and the reply is only consumed.
        EnabledOptions aOptions = new EnabledOptions();
        aOptions.setEnabled(theEnabled);
        String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + "/enabled", aOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	@Override
	public boolean isUserAutoCreated(String theUsername) {
		String aEncodedUser = UrlUtil.encodeUrl(theUsername);
		// The reply is parsed with the same EnabledOptions shape used by isUserEnabled, and its
		// flag is returned as the auto-created answer.
		HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + "/auto_created");
		JsonSerializableOptions<EnabledOptions> aEnabledBox = parseResponseAsJson(theResponse,
		        EnabledOptions.class);
		return aEnabledBox.getObject().isEnabled();
	}

	@Override
	public void setUserRoles(String theUserName, Collection<String> theRoles)
			throws DrasatorException {
		// The roles are copied into a list because RoleListingOptions takes a List, and the whole
		// list is sent in one PUT.
		List<String> theRolesList = new ArrayList<String>(theRoles);
		RoleListingOptions aOptions = new RoleListingOptions();
		aOptions.setRoles(theRolesList);
		String aEncodedUser = UrlUtil.encodeUrl(theUserName);
		HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + "/roles", aOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	@Override
	public Collection<QueryInfo> getAllQueries() throws DrasatorException {
		HttpResponse theResponse = executeHttpGet("queries");
		// The listing is parsed into QueryListingOptions and converted into QueryInfo objects.
		JsonSerializableOptions<QueryListingOptions> aResult = parseResponseAsJson(theResponse,
		                                                                       QueryListingOptions.class);
		return aResult.getObject().toQueryInfos();			
	}

	@Override
	public QueryInfo getQuery(String theID) throws DrasatorException {
		// Defaults to the non-verbose form.
		return getQuery(theID, false);
	}

  @Override
  public QueryInfo getQuery(String theQueryID, boolean verbose) throws DrasatorException {
    // The plan is always requested, and verbose is rendered as "true" or "false". The query id is
    // put into the path as given.
    HttpResponse theResponse = executeHttpGet("queries/" + theQueryID + "?plan=true&verbose=" + verbose);
    JsonSerializableOptions<QueryInfoOptions> aResult = parseResponseAsJson(theResponse, QueryInfoOptions.class);
    return aResult.getObject().toQueryInfo();
  }

	@Override
	public void killQuery(String theQueryID) throws DrasatorException {
		// Killing a query is a DELETE on its path, and the reply is only consumed.
		HttpResponse theResponse = executeHttpDelete("queries/" + theQueryID);
        consumeResponse(theResponse);
	}
    @Override
    @Nonnull
	public Collection<ProcessInfo> getAllProcesses(final Options theOptions) throws DrasatorException {
        String path = "processes";
        // "?all=true" is added only when SHOW_ALL is set to true; otherwise the bare processes
        // path is requested.
        if (theOptions.get(ProcessManager.SHOW_ALL)) {
            path = path + "?all=true";
        }

        final HttpResponse aResponse = executeHttpGet(path);

        try {
            // A TypeToken subclass keeps the generic ArrayList<ProcessInfo> type, which erasure
            // would otherwise lose, so the JSON array is read as a list of ProcessInfo.
            Type processListType = new TypeToken<ArrayList<ProcessInfo>>(){}.getType();
            return ApacheHttp.HttpResponses.toObject(aResponse, processListType);
        } catch (IOException e) {
            // Read failures surface as an unchecked RuntimeException rather than a
            // DrasatorException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void filterProcesses(Predicate<ProcessInfo> filter, Consumer<ProcessInfo> sink) {
        // Always fetches every process, then filters on the client and passes each match to the
        // sink in list order.
        getAllProcesses(Options.of(ProcessManager.SHOW_ALL, true))
			.stream()
			.filter(filter)
			.forEach(sink);
    }

	@Override
    @Nonnull
	public ProcessInfo getProcess(String theID) throws DrasatorException {
        final HttpResponse aResponse = executeHttpGet("processes/" + theID);

        try {
            // A single process is read directly as ProcessInfo. As in getAllProcesses, read
            // failures become RuntimeException.
            return ApacheHttp.HttpResponses.toObject(aResponse, ProcessInfo.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

	@Override
	public void cancelProcess(String theID) throws DrasatorException {
		final HttpResponse theResponse = executeHttpDelete("processes/" + theID);
        consumeResponse(theResponse);
	}

	@Override
	public Collection<StoredQuery> getStoredQueries(Optional<String> db) throws DrasatorException {
        ApacheHttp.Parameters.ParameterListBuilder params = ApacheHttp.Parameters.builder();
        // The db parameter is added only when a database is given; without it the request lists
        // stored queries across databases.
        db.ifPresent(value -> params.parameter("db", value));
        URI uri = params.uri("queries/stored");
		final HttpResponse theResponse = executeHttpGet(uri.toString(), ACCEPT_TURTLE);
		// Statements are collected into a fresh list, which StoredQueryIO turns back into
		// StoredQuery objects.
		final List<Statement> aStatements = parseResponseAsRDF(theResponse, Lists.newArrayList());
		return StoredQueryIO.fromRDF(aStatements);
	}

	@Override
	public StoredQuery getStoredQuery(String theQueryName) throws DrasatorException {
		final HttpResponse theResponse = executeHttpGet("queries/stored/" + theQueryName, ACCEPT_TURTLE);
		final List<Statement> aStatements = parseResponseAsRDF(theResponse, Lists.newArrayList());
		// getOnlyElement throws NoSuchElementException if the RDF yields no stored query and
		// IllegalArgumentException if it yields more than one.
		return Iterables.getOnlyElement(StoredQueryIO.fromRDF(aStatements));
	}

	private String toTurtleString(StoredQuery theQuery) {
		// Converts the query into RDF statements and writes them as Turtle. add and update send
		// this text with Turtle's default MIME type.
		return RDFWriters.toString(StoredQueryIO.toRDF(theQuery), RDFFormats.TURTLE);
	}
	
	@Override
	public void addStoredQuery(StoredQuery theQuery) throws DrasatorException {
		// add uses POST and update uses PUT on the same queries/stored path with the same Turtle
		// body.
		final HttpResponse theResponse = executeHttpPost("queries/stored", toTurtleString(theQuery), RDFFormats.TURTLE.defaultMimeType());
		consumeResponse(theResponse);
	}

	@Override
	public void updateStoredQuery(StoredQuery theQuery) throws DrasatorException {
		final HttpResponse theResponse = executeHttpPut("queries/stored", toTurtleString(theQuery), RDFFormats.TURTLE.defaultMimeType());
		consumeResponse(theResponse);
	}

	@Override
	public void removeStoredQuery(String theQueryName) throws DrasatorException {
		// The name goes into the path as given.
		final HttpResponse theResponse = executeHttpDelete("queries/stored/" + theQueryName);
		consumeResponse(theResponse);
	}

	@Override
	public void renameStoredQuery(String theOldName, String theNewName) throws DrasatorException {
		NameOptions aOptions = new NameOptions();
		aOptions.setName(theNewName);
		// The new name is sent as a JSON body POSTed to the old name's path.
		final HttpResponse theResponse = executeHttpPost("queries/stored/" + theOldName, aOptions.toJsonObject().toString(), "application/json");
		consumeResponse(theResponse);
	}

	@Override
	public void clearStoredQueries() throws DrasatorException {
		// A DELETE on the collection path, without a name, clears all stored queries.
		final HttpResponse theResponse = executeHttpDelete("queries/stored");
		consumeResponse(theResponse);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<StoredFunction> getStoredFunctions() throws DrasatorException {
		final HttpResponse aResponse = executeHttpGet("functions/stored");
		
		try {
			// An empty body means no stored functions and yields an empty mutable list without
			// calling the parser.
			final String aFunctions = ApacheHttp.HttpResponses.toString(aResponse);

			// The double cast through a raw Collection lets the parser's result be returned as
			// Collection<StoredFunction>. The unchecked warning is suppressed on the method.
			return aFunctions.isEmpty()
				   ? Lists.<StoredFunction>newArrayList()
				   : (Collection<StoredFunction>) (Collection) ImmutableStoredFunction.parse(aFunctions);
		}
		catch (Exception e) {
			// A DrasatorException passes through as is. Other failures, including parse errors, are
			// wrapped.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public StoredFunction getStoredFunction(String theFunctionName) throws DrasatorException {
		// The function name is a query parameter, not a path segment, so the request goes through
		// url() and execute() directly.
		final URI params = ApacheHttp.Parameters.builder()
			.parameter("name", theFunctionName)
			.uri("functions/stored");
		
		final HttpResponse aResponse = execute(new HttpGet(url(params.toString())));
		
		try {
			// The whole response text is parsed into a single stored function.
			return ImmutableStoredFunction.create(ApacheHttp.HttpResponses.toString(aResponse));
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	@Override
	public void loadStoredFunctions(final String theFunctions) throws DrasatorException {
		// The function definitions travel as plain text in one POST.
		final HttpResponse aResponse = executeHttpPost("functions/stored", theFunctions, "text/plain");
		
		consumeResponse(aResponse);
	}

	@Override
	public void removeStoredFunction(final String theFunctionName) throws DrasatorException {
		// Removal addresses the function by the same name parameter used by getStoredFunction.
		final URI params = ApacheHttp.Parameters.builder()
			.parameter("name", theFunctionName)
			.uri("functions/stored");
		
		final HttpResponse aResponse = execute(new HttpDelete(url(params.toString())));
		
		consumeResponse(aResponse);
	}

	@Override
	public void clearStoredFunctions() throws DrasatorException {
		// Without a name parameter the DELETE clears all stored functions.
		final HttpResponse aResponse = executeHttpDelete("functions/stored");
		
		consumeResponse(aResponse);
	}

	@Override
	public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
		// Each option becomes a name/value query pair using the value's toString.
		final List<? extends NameValuePair> aParams = StreamSupport.stream(theOptions.spliterator(), false)
		                                                           .map(theProp -> new BasicNameValuePair(theProp.getName(), theOptions.get(theProp).toString()))
		                                                           .collect(Collectors.toList());

		final HttpGet aGet = new HttpGet(ApacheHttp.URIs.uri(url("status"), aParams));
		// try-with-resources closes the response, and the finally below consumes the entity even
		// when parsing fails.
		try (final CloseableHttpResponse aResponse = execute(aGet)) {
			final HttpEntity entity = aResponse.getEntity();
			if (entity == null) {
				// Thrown inside the try, so the catch below passes it on unchanged.
				throw new DrasatorException("No content returned from server");
			}
			try (final InputStreamReader reader = new InputStreamReader(entity.getContent())) {
				// Throws if the body is not a JSON object. That exception is wrapped into a
				// DrasatorException below.
				final JsonObject aObj = JsonParser.parseReader(reader).getAsJsonObject();

				// The status tree is flattened into plain Java values by toMap.
				return toMap(aObj);
			}
			finally {
				EntityUtils.consume(entity);
			}
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged so it is not wrapped twice. Anything else
			// is wrapped.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public File generateDiagnosticsReport(DiagnosticsReport theDiagnosticsReport, String thePath) throws DrasatorException {
		// thePath is resolved against the server URL, so the caller passes an endpoint path, not a
		// local file.
		final String aURL = url(thePath);

		try {
			// The report is serialized with Jackson, unlike the Gson trees used elsewhere in this
			// class.
			final ObjectMapper mapper = new ObjectMapper();
			final String jsonArgs = mapper.writeValueAsString(theDiagnosticsReport);
			HttpPost post = new HttpPost(ApacheHttp.URIs.uri(aURL));
			post.setEntity(new StringEntity(jsonArgs, ContentType.APPLICATION_JSON));

			HttpResponse aResponse = execute(post);
			InputStream aInputStream = aResponse.getEntity().getContent();
			// The body goes into a new temporary file that is deleted when the JVM exits, so
			// callers must copy it to keep it.
			File aFile = new File(Files.createTempFile(null, null).toAbsolutePath().toString());
			aFile.deleteOnExit();
			FileUtils.copyInputStreamToFile(aInputStream, aFile);

			// The status is checked only after the body has been written to the temporary file.
			checkResponseCode(aResponse);
			return aFile;
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Path getLogs(Options options) throws DrasatorException {
		final ApacheHttp.Parameters.ParameterListBuilder params = ApacheHttp.Parameters.builder();
		// Options with a null value are skipped. An Iterable value adds one repeated parameter per
		// element, so an option "x" holding [a, b] sends x=a and x=b.
		for(Option<Object> option : options) {
			Object value = options.get(option);
			if (value == null) continue;

			if (value instanceof Iterable) {
				for(Object val : (Iterable)value) {
					params.parameter(option.getName(), val.toString());
				}
			} else {
				params.parameter(option.getName(), value.toString());
			}
		}

		final HttpGet aGet = new HttpGet(url(params.uri("logs").toString()));
		// The response is closed by try-with-resources, and the entity is consumed in the finally
		// block.
		try (final CloseableHttpResponse aResponse = execute(aGet)) {
			final HttpEntity entity = aResponse.getEntity();
			if (entity == null) {
				throw new DrasatorException("No content returned from server");
			}
			try (final InputStream aInputStream = entity.getContent()) {
				// The archive goes to the requested output file or, failing that, to a timestamped
				// file in the process's working directory. An existing file at that path is
				// replaced.
				final Path aFile = getOutputFile(StandardSystemProperty.USER_DIR.value(), options);
				Files.copy(aInputStream, aFile, StandardCopyOption.REPLACE_EXISTING);

				return aFile;
			}
			finally {
				EntityUtils.consume(entity);
			}
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private static Path getOutputFile(String targetDir, Options options) {
		// An explicit output file wins. A relative path resolves against the working directory.
		String outputFile = options.get(LogRetriever.Options.OUTPUT_FILE);

		if (outputFile != null)
			return Paths.get(outputFile);
		
		// The pattern uses the JVM's default time zone and yields names like
		// drasator-logs-<yyyy-MM-dd-HH-mm-ss>.zip.
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String filename = "drasator-logs-" + dateFmt.format(new Date()) + ".zip";

		return Paths.get(targetDir, filename);
	}

	private static Collection<Object> toCollection(JsonArray theArray) {
		List<Object> aList = Lists.newArrayListWithCapacity(theArray.size());
		// Elements are converted one by one in array order, so nested arrays and objects keep
		// their position.
		StreamSupport.stream(theArray.spliterator(), false)
			.map(HttpAdminClientImpl::toObject)
			.forEach(aList::add);
		return aList;
	}

	private static Object toObject(JsonElement aElem) {
		if (aElem.isJsonObject()) {
			return toMap(aElem.getAsJsonObject());
		}
		else if (aElem.isJsonPrimitive()) {
			// Array elements carry no key, so the special key in primitiveToObject never applies
			// and numbers take the long-or-double path.
			return primitiveToObject("", aElem);
		}
		else if (aElem.isJsonArray()) {
			return toCollection(aElem.getAsJsonArray());
		} 
		// Reached only for JSON null, which becomes a Java null in the list.
		return null;
	}

	/**
	 * Recursively builds a map from the object's members. Members whose value is JSON null match
	 * none of the branches and are left out of the result.
	 */
	public static Map<String, Object> toMap(JsonObject theObject) {
		Map<String, Object> aResult = Maps.newHashMapWithExpectedSize(theObject.entrySet().size());
		theObject.entrySet().forEach(e -> {
			JsonElement aValue = e.getValue();
			if (aValue.isJsonPrimitive()) {
				aResult.put(e.getKey(), primitiveToObject(e.getKey(), aValue));
			}
			else if (aValue.isJsonArray()) {
				aResult.put(e.getKey(), toCollection(aValue.getAsJsonArray()));
			}
			else if (aValue.isJsonObject()) {
				JsonObject aObject = aValue.getAsJsonObject();

				// A nested object with exactly one member named "value" or "count" collapses to
				// that inner value, so {"queries":{"count":3}} gives queries -> 3L.
				// {"x":{"value":1.5,"unit":"s"}} has two members and stays a map.
				if (aObject.entrySet().size() == 1 && (aObject.has("value") || aObject.has("count"))) {
					aResult.put(e.getKey(), toObject(aObject.has("value") ? aObject.get("value") : aObject.get("count")));
				} else {
					aResult.put(e.getKey(), toMap(aObject));
				}
			}
		});

		return aResult;
	}

	private static Object primitiveToObject(String theKey, JsonElement theValue) {
		// Strings stay strings except "NaN", which becomes Double.NaN so a non-finite number sent
		// as text reads back as a number.
		if(theValue.getAsJsonPrimitive().isString()) {
			final String aValue = theValue.getAsJsonPrimitive().getAsString();
			if ("NaN".equals(aValue)) {
				return Double.NaN;
			}
			else {
				return aValue;
			}
		} else if(theValue.getAsJsonPrimitive().isBoolean()) {
			return theValue.getAsBoolean();
		} else {
			switch(theKey) {
				// This key is always read as a double, so a reading of 1 gives 1.0, not 1L.
				case "system.cpu.usage":
					return theValue.getAsNumber().doubleValue();
				default:
					// first see if it's a long, if not, it's a double
					try {
						// A number is tried as a long first: "42" gives 42L, while "1.5", "1e3" or
						// a value beyond the long range makes parseLong throw, and the value is
						// returned as a double instead, e.g. 1.5 or 1000.0.
						return Long.parseLong(theValue.getAsNumber().toString());
					} catch (NumberFormatException e) {
						return theValue.getAsNumber().doubleValue();
					}
			}
		}
	}

	@Override
	public void shutdown() throws DrasatorException {
		// A POST with no body asks the server to shut down, and the reply is only consumed.
		HttpResponse theResponse = executeHttpPost("shutdown");
        consumeResponse(theResponse);
	}

	@Override
	public void addUserRole(String theUserName, String theRole)
			throws DrasatorException {
        // Adding a role to a user reuses the role-name body of addRole, POSTed to the user's roles
        // path.
        CreateRoleOptions aRoleOptions = new CreateRoleOptions();
        aRoleOptions.setRolename(theRole);
		String aEncodedUser = UrlUtil.encodeUrl(theUserName);
        HttpResponse theResponse = executeHttpPost("users/" + aEncodedUser + "/roles", aRoleOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	@Override
	public void deleteUserRole(String theUserName, String theRole)
			throws DrasatorException {
		String aEncodedUser = UrlUtil.encodeUrl(theUserName);
		String aEncodedRole = UrlUtil.encodeUrl(theRole);
		// Both user and role are encoded as path segments; removing one role is a DELETE on that
		// role's own path.
		HttpResponse theResponse = executeHttpDelete("users/" + aEncodedUser + "/roles/" + aEncodedRole);
        consumeResponse(theResponse);
		
	}

	@Override
	public String createNewToken() {
		HttpResponse theResponse = executeHttpGet("token");
		// The reply must be a JSON object with a "token" member, whose value is returned as a
		// string.
		return parseResponseAsJsonObject(theResponse).getAsJsonPrimitive("token").getAsString();
	}

	@Override
	public List<JwtIssuerResponse> getIssuers() {
		HttpResponse theResponse = executeHttpGet("token/issuers");
		
		List<JwtIssuerResponse> aResponseList = new ArrayList<JwtIssuerResponse>();
		JsonArray aJsonList = parseResponseAsJsonObject(theResponse).getAsJsonArray("issuers");
		// Each element of "issuers" must be an object carrying audience, issuerId and
		// usernameField, which are passed to JwtIssuerResponse in that order.
		aJsonList.forEach((e) -> {
			JsonObject aJsonEnt = e.getAsJsonObject();
			JwtIssuerResponse aIssuer = new JwtIssuerResponse(
				aJsonEnt.getAsJsonPrimitive("audience").getAsString(),
				aJsonEnt.getAsJsonPrimitive("issuerId").getAsString(),
				aJsonEnt.getAsJsonPrimitive("usernameField").getAsString()
			);
			aResponseList.add(aIssuer);
		});

		return aResponseList;
	}

    @Override
    public String whoami() throws DrasatorException {
        // try-with-resources closes the response once the body has been read. Any failure is
        // converted through Client.toDrasatorException.
        try (CloseableHttpResponse theResponse = executeHttpGet("status/whoami", ACCEPT_ALL)) {
            // The entity is returned as text unchanged, with no JSON parsing.
            return ApacheHttp.Entities.toString(theResponse.getEntity());
        } catch (Exception e) {
            throw Client.toDrasatorException(e);
        }
    }
}
