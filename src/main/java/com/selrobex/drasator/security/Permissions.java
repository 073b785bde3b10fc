/*
 * Builds Permission values from a subject, an action type, a resource type and an ordered list of
 * resource name parts. There are three ways in: the create overloads, parsing a colon-delimited
 * string, or the fluent chain of() → ActionBuilder → TypeBuilder → ResourceBuilder. Each step of
 * the chain fixes one field and hands it forward, and the last step calls back into create. Every
 * path copies the resource names into an ImmutableList before the Permission constructor sees
 * them.
 */
package com.selrobex.drasator.security;

import java.util.List;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Static utility to build secured policies
 *
 */
public final class Permissions {

	/**
	 * Throwing here stops instances being made even through reflection, so the class stays a
	 * holder of static methods.
	 */
	private Permissions() {
		throw new AssertionError();
	}

	public static Permission create(final String theSubject,
	                                final ActionType theAction,
	                                final SecurityResourceType theType,
	                                final String theResource,
	                                final String... theSubResources) {

		// The main resource goes first and the sub-resources follow it in order, so
		// create("alice", READ, DATABASE, "db1", "g1") gets [db1, g1]. The ImmutableList builder
		// rejects null elements with a NullPointerException.
		return new Permission(theSubject, theAction, theType, ImmutableList.<String>builder().add(theResource).add(theSubResources).build());
	}

	public static Permission create(final String theSubject,
	                                final ActionType theAction,
	                                final CoreResourceType theSubjectType,
	                                final SecurityResourceType theType,
	                                final String theResource,
	                                final String... theSubResources) {

		// Same layout as above, but also passes the subject's own resource type to the
		// five-argument Permission constructor.
		return new Permission(theSubject, theAction, theSubjectType, theType, ImmutableList.<String>builder().add(theResource).add(theSubResources).build());
	}

	public static Permission create(final String theSubject, final ActionType theAction, final SecurityResourceType theType, final List<String> theResources) {
		// copyOf takes a snapshot, so later changes to the caller's list do not reach the
		// permission.
		return new Permission(theSubject, theAction, theType, ImmutableList.copyOf(theResources));
	}

	public static Permission create(final String theSubject, final ActionType theAction, final CoreResourceType theSubjectType, final SecurityResourceType theResourceType, final List<String> theResources) {
		return new Permission(theSubject, theAction, theSubjectType, theResourceType, ImmutableList.copyOf(theResources));
	}

	/**
	 * Tokens are trimmed and empty ones are dropped. For example, "drasator: alice :read::db:db1"
	 * yields [drasator, alice, read, db, db1].
	 */
	private static final Splitter SPLITTER = Splitter.on(SecurityConstants.PERMISSION_STRING_DELIMITER).trimResults().omitEmptyStrings();

	/**
	 * Parses the forms "[drasator:]subject:action:type[:res...]". For example,
	 * "drasator:alice:read:db:db1" gives tokens [drasator, alice, read, db, db1]. The prefix is
	 * skipped, so the subject is alice, the action comes from "read", the type from "db" and the
	 * resources are [db1]. Fewer than three tokens after the optional prefix throws
	 * IndexOutOfBoundsException; an empty string fails at get(0).
	 */
	public static Permission create(final String thePermString) {
		final List<String> aTokens = SPLITTER.splitToList(thePermString);

		int aIndex = 0;
		// Only the first token is checked against the realm prefix. Any later token equal to it is
		// kept as data.
		if (SecurityConstants.DRASATOR_PERMISSION_PREFIX.equals(aTokens.get(0))) { // skip the policy realm string
			aIndex++;
		}

		final String aSubject = aTokens.get(aIndex++);
		final ActionType aActionType = ActionType.fromString(aTokens.get(aIndex++));
		final String aResTypeStr = aTokens.get(aIndex++);
		final SecurityResourceType aType = type(aResTypeStr);

		// With exactly subject, action and type this is an empty list. It is a view over aTokens,
		// hence the copyOf below.
		final List<String> aResources = aTokens.subList(aIndex, aTokens.size());

		return new Permission(aSubject, aActionType, aType, ImmutableList.copyOf(aResources));
	}

	/**
	 * Core resource types take precedence. The registry of custom types is consulted only when
	 * CoreResourceType.fromString returns null, so a custom type sharing a core name is never
	 * reached here.
	 */
	public static SecurityResourceType type(final String theStr) {
		SecurityResourceType result = CoreResourceType.fromString(theStr);

		if (result == null) {
			result = SecurityResourceTypes.get(theStr);
		}
		return result;
	}

	/**
	 * Give su permissions to a user
	 */
    @VisibleForTesting
	public static Permission su(final String theSubject) {
		// Grants every action on every resource type for the wildcard resource "*".
		return create(theSubject, ActionType.ALL, CoreResourceType.ALL, SecurityConstants.ALL_RESOURCE);
	}

	/**
	 * A builder for permissions to ease their creation.
	 */
	public static ActionBuilder of(final String theSubject) {
		// Typical use: Permissions.of("alice").read().database().on("db1").
		return new ActionBuilder(theSubject);
	}

	/**
	 * A builder to select the types of actions
	 */
	public static final class ActionBuilder {
		private final String mSubject;

		private ActionBuilder(final String theSubject) {
			mSubject = theSubject;
		}


		/**
		 * Each method of this builder fixes exactly one ActionType and carries the subject forward
		 * unchanged.
		 */
		public TypeBuilder all() {
			return new TypeBuilder(mSubject, ActionType.ALL);
		}

		public TypeBuilder create() {
			return new TypeBuilder(mSubject, ActionType.CREATE);
		}

		public TypeBuilder delete() {
			return new TypeBuilder(mSubject, ActionType.DELETE);
		}

		public TypeBuilder execute() {
			return new TypeBuilder(mSubject, ActionType.EXECUTE);
		}

		public TypeBuilder grant() {
			return new TypeBuilder(mSubject, ActionType.GRANT);
		}

		public TypeBuilder revoke() {
			return new TypeBuilder(mSubject, ActionType.REVOKE);
		}

		public TypeBuilder read() {
			return new TypeBuilder(mSubject, ActionType.READ);
		}

		public TypeBuilder write() {
			return new TypeBuilder(mSubject, ActionType.WRITE);
		}
	}

	/**
	 * Select the resource types. Some of these are for internal resources, and custom {@link SecurityResourceType} can be referenced via {@link #type(SecurityResourceType)}
	 */
	public static final class TypeBuilder {
		private final String mSubject;
		private final ActionType mActionType;

		/**
		 * The constructor is public, so a caller holding a subject and an action can start the
		 * chain at this step.
		 */
		public TypeBuilder(final String theSubject,
		                          final ActionType theActionType) {
			mSubject = theSubject;
			mActionType = theActionType;
		}

		public ResourceBuilder all() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.ALL);
		}

		/**
		 * Accepts any SecurityResourceType, including ones that CoreResourceType does not define.
		 */
		public ResourceBuilder type(final SecurityResourceType theType) {
			return new ResourceBuilder(mSubject, mActionType, theType);
		}

		public ResourceBuilder users() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.USER);
		}

		public ResourceBuilder roles() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.ROLE);
		}

		public ResourceBuilder database() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.DATABASE);
		}

		public ResourceBuilder databaseMetadata() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.DATABASE_METADATA);
		}

		public ResourceBuilder databaseAdmin() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.DATABASE_ADMIN);
		}

		public ResourceBuilder dbmsAdmin() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.DBMS_ADMIN);
		}

		public ResourceBuilder namedGraph() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.NAMED_GRAPH);
		}

		public ResourceBuilder storedQuery() {
			return new ResourceBuilder(mSubject, mActionType, CoreResourceType.STORED_QUERY);
		}
	}

	/**
	 * Final step of the permission builders
	 */
	public static final class ResourceBuilder {

		private final String mSubject;
		private final ActionType mActionType;
		private final SecurityResourceType mResourceType;

		public ResourceBuilder(final String theSubject,
		                             final ActionType theActionType,
		                             final SecurityResourceType theResourceType) {
			mSubject = theSubject;
			mActionType = theActionType;
			mResourceType = theResourceType;
		}

		public Permission all() {
			// Uses the wildcard resource "*", giving the resource list ["*"].
			return Permissions.create(mSubject, mActionType, mResourceType, SecurityConstants.ALL_RESOURCE);
		}

		/**
		 * Java picks this overload for a single argument, giving a one-element resource list.
		 */
		public Permission on(final String theResource) {
			return Permissions.create(mSubject, mActionType, mResourceType, theResource);
		}

		/**
		 * This overload handles zero or several arguments: on() gives an empty resource list and
		 * on("db1", "g1") gives [db1, g1]. The ArrayList is copied again into an ImmutableList by
		 * create.
		 */
		public Permission on(final String... theResource) {
			return Permissions.create(mSubject, mActionType, mResourceType, Lists.newArrayList(theResource));
		}

	}
}
