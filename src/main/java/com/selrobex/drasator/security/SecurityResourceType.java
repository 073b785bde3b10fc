/*
 * Identifies a kind of security resource by the string written in permissions. A lambda returning
 * the id is enough, since the only other method has a default.
 */
package com.selrobex.drasator.security;

/**
 * The type of a security resource. The core types are in {@link CoreResourceType}; modules register their own
 * with {@link SecurityResourceTypes#register}.
 */
@FunctionalInterface
public interface SecurityResourceType {

	/**
	 * The identifier of the type as it is written in permissions, e.g. {@code db} or {@code named-graph}
	 */
	String id();

	/**
	 * Whether resources of this type belong to one database (their names start with the database name), so that
	 * their permissions follow the database when it is created, dropped, backed up or restored.
	 */
	default boolean isDatabaseType() {
		// Defaulting to false means a type written as a lambda is never treated as belonging to a
		// database.
		return false;
	}
}
