package com.selrobex.drasator.security;

import java.util.regex.Pattern;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A bag of constants used by the security system.
 */
public interface SecurityConstants {
	/**
	 * No names can be longer than 4095 bytes
	 */
	int MAX_NAME_LENGTH = 4095;

  /**
	 * The max allowed database name length
	 */
	int MAX_DB_NAME_LENGTH = 64;

	/**
	 * The provided realm
	 */
	String REALM = "drasator";

	/**
	 * The cluster's realm
	 */
	String CLUSTER_REALM = "pack";

	String CLUSTER_ADMIN_NAME = "zkadmin";

	String ORIGINAL_USER_ATTRIBUTE = "original.user";

	/**
	 * No white space, starts with a letter, number or _, contains letters, numbers, _, /, -, @, . and +
	 */
	  String NAME_REGEX_STR = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$";
	  
	/**
	 * Compiled once and shared. The first character must be a letter, digit or '_':
	 * "alice.smith@x" matches, "-bob" and ".bob" do not. The empty string never matches.
	 */
	Pattern NAME_REGEX = Pattern.compile(NAME_REGEX_STR);


	/**
	 * Regex for role name
	 */
	String ROLENAME_REGEX_STR = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$";

	/**
	 * Matches every string, including the empty one.
	 */
	String PW_REGEX = "(.)*";

	String ACTION_REGEX = "(create|delete|read|write|revoke|grant|execute|all)";

	/**
	 * Either exactly "*" or a name like NAME_REGEX that may also contain '#', ':' and '\'.
	 */
	String RESOURCE_NAME_REGEX_STR = "^\\*$|^[A-Za-z0-9_]{1}[A-Za-z0-9_/#\\-\\@\\.\\+:\\\\]*$";

	String ALL_PERMISSION = "all";

	String ALL_TYPE = "*";

	String ALL_SUBJECTS = "*";

	String ALL_RESOURCE = "*";

	String CREATE_PERMISSION = "create";
	String DELETE_PERMISSION = "delete";
	String READ_PERMISSION = "read";
	String WRITE_PERMISSION = "write";
	String GRANT_PERMISSION = "grant";
	String REVOKE_PERMISSION = "revoke";
	String EXECUTE_PERMISSION = "execute";

	String USER_TYPE = "user";
	String ROLE_TYPE = "role";
	String ROLE_ASSIGNMENT_TYPE = "role-assignment";
	String PERMISSION_TYPE = "permission";
	String DATABASE_TYPE = "db";
	String NAMED_GRAPH_TYPE = "named-graph";
	String DATABASE_METADATA_TYPE = "metadata";
	String STORED_QUERY_TYPE = "stored-query";
	String DATABASE_ADMIN_TYPE = "admin";
	String DBMS_ADMIN_TYPE = "dbms-admin";
	String DATA_SOURCE_TYPE = "data-source";
	String VIRTUAL_GRAPH_TYPE = "virtual-graph";
	String CACHE_TYPE = "cache";
	String CACHE_TARGET_TYPE = "cache-target";

	String DRASATOR_PERMISSION_PREFIX = "drasator";
	/**
	 * ':' is also legal inside resource names, so such names do not round-trip through
	 * Permissions.create(String).
	 */
	String PERMISSION_STRING_DELIMITER = ":";


	// operations on dbms/ settings

	String DBMS_SHUTDOWN = "shutdown";

	String DBMS_SET_PROPERTY = "set-property";

	String DBMS_LOGS = "logs";

	String DBMS_SYSTEM = "system";

	String DBMS_BACKUP_ALL = "backup-all";

	String DBMS_METRICS = "metrics";

	String READ_ONLY = "read-only";

	String SENSITIVE_PROPERTIES_TYPE = "sensitive-properties";

	String ENTITY_RESOLUTION_TYPE = "entity-resolution";

	/**
	 * Used before the actual name to prevent collision of role names with other resources
	 */
	char PART_DELIMITER = '\\';

	/**
	 * Used within the actual name to prevent conflict of complex names with other delimiters
	 */
	char SUB_PART_DELIMITER = '|';

	static final class Names {
		public static void assertValidUserName(String theUserName, Pattern thePattern) {
			Preconditions.checkNotNull(theUserName);
			// "*" bypasses the pattern. Null throws NullPointerException, and a mismatch throws
			// IllegalArgumentException with no message.
			if (!theUserName.equals(ALL_SUBJECTS) && !thePattern.matcher(theUserName).matches()) {
				throw new IllegalArgumentException();
			}
		}

		public static void assertValidRoleName(String theRoleName) {
			Preconditions.checkNotNull(theRoleName);
			// Validated against NAME_REGEX, whose text equals ROLENAME_REGEX_STR. "*" is accepted
			// as the wildcard.
			if (!theRoleName.equals(ALL_SUBJECTS) && !NAME_REGEX.matcher(theRoleName).matches()) {
				throw new IllegalArgumentException();
			}
		}
	}


	/**
	 * Session key used for managing the password through the session lifecycle.
	 */
    String PASSWORD_SESSION_KEY = "PASSWORD_SESSION_KEY";
}
