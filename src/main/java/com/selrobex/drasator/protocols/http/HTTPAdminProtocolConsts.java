/*
 * Holds the string constants shared by the admin server and client: names of collections, request
 * parameters and operations, JSON field keys, checkpoint and health endpoint names, and a few
 * header-style names. Fields declared in an interface are implicitly public, static and final, so
 * these are compile-time constants that the Java compiler copies into each class that uses them.
 * Changing a value therefore means recompiling those classes too. Several constants share one
 * value, so the same text can mean different things depending on where it is read.
 */
package com.selrobex.drasator.protocols.http;

/**
 * This interface specifies all constants used by the server and the admin client in order to reduce strings
 * duplication.
 */
public interface HTTPAdminProtocolConsts {
	
	static final String ADMIN = "admin";

	// Names of object collections being fetched
	static final String COLLECTION_DBS = "databases";
	static final String COLLECTION_USERS = "users";
	static final String COLLECTION_ROLES = "roles";
	static final String COLLECTION_PERM = "permissions";
	static final String COLLECTION_QUERIES = "queries";
	static final String COLLECTION_FUNCTIONS = "functions";
	static final String COLLECTION_SERVER_PROPERTIES = "properties";
	static final String COLLECTION_CONFIG_PROPERTIES = "config_properties";
	static final String COLLECTION_FILEKEY_LIST = "filekey_list";
	static final String COLLECTION_CHECKPOINTS = "checkpoints";
	static final String COLLECTION_PROCESSES = "processes";

	// These are parameters extracted from the request
	static final String STORED = "stored";
	static final String TO = "to";
	static final String FROM = "from";
	static final String FORCE = "force";
	static final String ALL = "all";
	static final String USER = "user";
	static final String ROLE = "role";
	static final String EFFECTIVE = "effective";
	static final String OP_DELETE = "delete";
	static final String OP_OPTIMIZE = "optimize";
	static final String OP_ONLINE = "online";
	static final String OP_OFFLINE = "offline";
	static final String OP_OPTIONS = "options";
	static final String OP_RENAME = "rename";
	static final String OP_BACKUP = "backup";
	static final String OP_BACKUP_ALL = "backup_all";
	static final String OP_RESTORE = "restore";
	static final String OP_CHECKPOINT = "checkpoint";
	static final String OP_REPAIR = "repair";
	static final String OP_VERIFY = "verify";
	static final String OP_ENCRYPTION = "encryption";
	/**
	 * The two passphrase constants are written in header form, unlike the lowercase parameter
	 * names around them.
	 */
	static final String ENCRYPTION_PASSPHRASS = "X-ACCESS-PASSPHRASE";
	static final String ENCRYPTION_NEW_PASSPHRASS = "X-NEW-PASSPHRASE";
	// The two key parameters below controlled in some cases by client side
	// and in others - by authenticators
	static final String ENCRYPTION_DATAKEYS = "encrypt_data_keys";
	static final String ENCRYPTION_DATA = "encrypt_data";
	static final String OP_CHANGEPWD = "pwd";
	static final String OP_ENABLED = "enabled";
	static final String OP_SUPERUSER = "superuser";
	static final String OP_AUTO_CREATED = "auto_created";
	static final String OP_SHUTDOWN = "shutdown";
	static final String OP_IS_VALID = "valid";
	static final String OP_DETAILED_LIST = "list";
	
	// Keys of fields inside the JSON objects
	static final String KEY_ENABLED = "enabled";
	static final String KEY_SUPERUSER = "superuser";
	static final String KEY_AUTO_CREATED = "auto_created";
	static final String KEY_ROLES = "roles";
	static final String KEY_PERMISSIONS = "permissions";
	static final String KEY_USERNAME = "username";
	static final String KEY_PASSWORD = "password";
	static final String KEY_PASSWORD_HASH = "passwordHash";
	static final String KEY_SHA1_HASH = "sha1";
	static final String KEY_CURRENT_PASSWORD = "current_password";
	static final String KEY_ROLENAME = "rolename";
	static final String KEY_PW_TIME_CHANGED_TIME = "pwchangedtime";
	static final String KEY_PLAN = "plan";
	static final String KEY_VERBOSE = "verbose";
	static final String STATUS = "status";
	static final String NAME = "name";
	
	// Other constants
	static final String CHECKPOINT_LIST = "list";
	static final String CHECKPOINT_CREATE = "create";
	static final String CHECKPOINT_RESTORE = "restore";
	static final String CHECKPOINT_DATABASE = "database";
	static final String CHECKPOINT_DESCRIPTION = "description";
	static final String HEALTH_CHECK = "healthcheck";
	static final String ALIVE_CHECK = "alive";
	static final String DIAGNOSTICS = "diagnostics";
	static final String LOGS = "logs";
	
	static final String HEADER_ADMIN_TX = "SD-Admin-TxId";
}
