/*
 * Holds the IRIs used as classes and properties in the security index, each built by appending a
 * local name to one namespace. Renaming a local name changes what is written, so data already
 * stored and queries using the same local names would no longer match.
 */
package com.selrobex.drasator.security.index;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The vocabulary of the security index. The SPARQL queries over the index declare the same namespace as their
 * {@code sec:} prefix, so the local names here are the ones those queries use.
 */
public final class SecurityConstantsVocabulary {

	/**
	 * Every constant below is this string plus a local name, so the trailing colon is what
	 * separates the two parts.
	 */
	public static final String NS = "tag:drasator.com:2011-10-11:drasator:security:";

	/**
	 * USER through GENERIC_SECURITY_RESOURCE name the kinds of node stored; SECURITY_MANAGER is a
	 * single resource; the HAS_ and IS_ constants are properties.
	 */
	public static final IRI USER = Values.iri(NS + "User");

	public static final IRI ROLE = Values.iri(NS + "Role");

	public static final IRI ROLE_ASSIGNMENT = Values.iri(NS + "RoleAssignment");

	public static final IRI PERMISSION = Values.iri(NS + "Permission");

	public static final IRI GENERIC_SECURITY_RESOURCE = Values.iri(NS + "GenericResource");

	/**
	 * The resource holding the version of the index
	 */
	public static final IRI SECURITY_MANAGER = Values.iri(NS + "SecurityManager");

	/**
	 * Read from the SECURITY_MANAGER resource to decide which migrator applies.
	 */
	public static final IRI HAS_VERSION = Values.iri(NS + "version");

	public static final IRI HAS_RESOURCE_NAME = Values.iri(NS + "name");

	public static final IRI IS_SUPERUSER = Values.iri(NS + "superuser");

	public static final IRI IS_ENABLED = Values.iri(NS + "enabled");

	public static final IRI HAS_PASSWORD_HASH = Values.iri(NS + "hash");

	public static final IRI HAS_SHA1_PASSWORD_HASH = Values.iri(NS + "sha1Hash");

	public static final IRI HAS_PASSWORD_TIMESTAMP = Values.iri(NS + "pwTimeStamp");

	public static final IRI HAS_USER = Values.iri(NS + "hasUser");

	public static final IRI HAS_ROLE = Values.iri(NS + "hasRole");

	public static final IRI HAS_PERMISSION_SUBJECT = Values.iri(NS + "hasPermissionSubject");

	public static final IRI HAS_PERMISSION_ACTION = Values.iri(NS + "permissionAction");

	public static final IRI HAS_PERMISSION_OBJECT = Values.iri(NS + "hasPermissionObject");

	public static final IRI HAS_GENERIC_SECURITY_RESOURCE_TYPE = Values.iri(NS + "genericSecurityResourceType");

	/**
	 * Throws so that even a reflective call cannot create an instance; the class exists only for
	 * its constants.
	 */
	private SecurityConstantsVocabulary() {
		throw new AssertionError();
	}
}
