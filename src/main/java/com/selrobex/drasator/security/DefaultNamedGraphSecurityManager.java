/*
 * Answers named graph access questions from the permissions that the system security manager
 * stores. canAccess builds the permission an action needs on db\graph and asks each of the user's
 * effective permissions whether it implies that one. hasAccessTo instead scans those permissions
 * and collects the graphs of the database that grant the action. Both let superusers through
 * first, and both treat any security failure as no access: they log it and return false or an
 * empty set.
 */
package com.selrobex.drasator.security;

import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Named graph security over the permissions of the system security manager: a user may act on a graph of a database
 * when one of its own or its roles' permissions implies {@code action:named-graph:db\graph}. Superusers may act on
 * every graph.
 */
public final class DefaultNamedGraphSecurityManager implements NamedGraphSecurityManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNamedGraphSecurityManager.class);

	/**
	 * The graph names that stand for many graphs
	 */
	private static final Set<String> WILDCARD_GRAPHS = ImmutableSet.of(SecurityConstants.ALL_RESOURCE,
	                                                                   Values.ALL_GRAPHS.toString(),
	                                                                   Values.LOCAL_GRAPHS.toString(),
	                                                                   Values.VIRTUAL_GRAPHS.toString(),
	                                                                   Values.NAMED_GRAPHS.toString());

	private final SystemSecurityManager mSystemSecurityManager;

	private final SecurityResourceFactory mResourceFactory;

	@Inject
	public DefaultNamedGraphSecurityManager(final SystemSecurityManager theSystemSecurityManager,
	                                        final SecurityResourceFactory theResourceFactory) {
		mSystemSecurityManager = theSystemSecurityManager;
		mResourceFactory = theResourceFactory;
	}

	@Override
	public boolean canAccess(final String theUser, final String theDatabase, final ActionType theAction, final Resource theGraph) {
		try {
			final User aUser = mResourceFactory.createUser(theUser);
			if (mSystemSecurityManager.isSuperUser(aUser)) {
				return true;
			}

			// ALL is spelled as the wildcard "*", so only a permission whose action part covers
			// every action implies the request. The object name is the database, the delimiter and
			// the graph; for database x and graph g it is x\g.
			final ShiroUtils.ExplicitPermission aRequired = new ShiroUtils.ExplicitPermission(theAction == ActionType.ALL ? "*" : theAction.toString(),
			                                                                                 CoreResourceType.NAMED_GRAPH.id(),
			                                                                                 theDatabase + SecurityConstants.PART_DELIMITER + theGraph);
			for (PermissionResource aPerm : mSystemSecurityManager.effectiveUserPermissions(aUser)) {
				// The first implying permission ends the scan. If no permission implies the
				// required one, access is denied.
				if (aPerm.implies(aRequired)) {
					return true;
				}
			}
			return false;
		}
		catch (SecurityManagerException | DrasatorSecurityException e) {
			LOGGER.warn("Unable to check the access of {} to the graph {} of {}", theUser, theGraph, theDatabase, e);
			return false;
		}
	}

	@Override
	public Iterable<Resource> hasAccessTo(final String theUser, final String theDatabase, final ActionType theAction) {
		try {
			final User aUser = mResourceFactory.createUser(theUser);
			if (mSystemSecurityManager.isSuperUser(aUser)) {
				// A superuser gets the single ALL_GRAPHS context rather than a list of graphs.
				return ImmutableSet.of(Values.ALL_GRAPHS);
			}

			final ImmutableSet.Builder<Resource> aGraphs = ImmutableSet.builder();
			for (PermissionResource aPerm : mSystemSecurityManager.effectiveUserPermissions(aUser)) {
				final PermissionObject aObject = aPerm.object();
				// Permissions over other resource types cannot grant graphs. Permissions over the
				// ALL type go on to the name checks below.
				if (aObject.type() != CoreResourceType.NAMED_GRAPH && aObject.type() != CoreResourceType.ALL) {
					continue;
				}
				// A permission counts only if it grants exactly this action or every action.
				if (aPerm.action() != ActionType.ALL && aPerm.action() != theAction) {
					continue;
				}

				final String aName = aObject.name();
				// A bare "*" name grants every graph of every database.
				if (aName.equals(SecurityConstants.ALL_RESOURCE)) {
					aGraphs.add(Values.ALL_GRAPHS);
					continue;
				}

				// named graph permissions name db\graph; the same rules as PermissionResource#implies apply: a
				// wildcard graph may be granted over every database, a single graph only over its own database
				final int aSplit = aName.indexOf(SecurityConstants.PART_DELIMITER);
				// A name without the delimiter holds no graph part, so it is skipped.
				if (aSplit < 0) {
					continue;
				}
				final String aDb = aName.substring(0, aSplit);
				final String aGraph = aName.substring(aSplit + 1);
				final boolean aWildcardGraph = WILDCARD_GRAPHS.contains(aGraph.toLowerCase());
				// Take theDatabase db1 as an example. The names db1\g1 and DB1\g1 match. *\g1 does
				// not match, because g1 is not a wildcard graph. * followed by the delimiter and a
				// wildcard graph matches every database.
				final boolean aDbMatches = aDb.equalsIgnoreCase(theDatabase) || (aWildcardGraph && aDb.equals(SecurityConstants.ALL_RESOURCE));
				if (aDbMatches) {
					// Only "*" maps to ALL_GRAPHS. Every other graph name, wildcard context names
					// included, is turned into an IRI with Values.iri.
					aGraphs.add(aGraph.equals(SecurityConstants.ALL_RESOURCE) ? Values.ALL_GRAPHS : Values.iri(aGraph));
				}
			}

			return aGraphs.build();
		}
		catch (SecurityManagerException | DrasatorSecurityException e) {
			LOGGER.warn("Unable to list the graphs of {} that {} may access", theDatabase, theUser, e);
			// An empty set, like false in canAccess, means no graph is granted, so a failed lookup
			// denies access rather than allowing it.
			return ImmutableSet.of();
		}
	}
}
