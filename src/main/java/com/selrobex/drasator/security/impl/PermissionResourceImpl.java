/*
 * Represents a permission that lets a subject perform an action on a typed object, and decides
 * whether it implies other Shiro permissions. getParts exposes three single-element lower-cased
 * sets (action, object type, object name) for the DrasatorPermission logic. When super.implies
 * fails, a named-graph permission written as db\graph whose graph part is a wildcard name can
 * still imply another named-graph permission through DbNamedGraph. Equality and hashing depend
 * only on the ResourceId-derived id.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorPermission;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.authz.Permission;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>A fairly simple implementation of PermissionResource.</p>
 *
 */
final class PermissionResourceImpl extends DrasatorPermission implements PermissionResource {

    private static final String ALL_GRAPHS = Values.ALL_GRAPHS.toString();
    private static final String LOCAL_GRAPHS = Values.LOCAL_GRAPHS.toString();
    private static final String VIRTUAL_GRAPHS = Values.VIRTUAL_GRAPHS.toString();
    private static final String NAMED_GRAPHS = Values.NAMED_GRAPHS.toString();
    private static final String DEFAULT_GRAPH = Values.DEFAULT_GRAPH.toString();
    /**
     * Graph names that, as the graph part of a db\graph named-graph permission, make the
     * permission cover more than one graph.
     */
    private static final Set<String> WILDCARD_GRAPHS = ImmutableSet.of("*", ALL_GRAPHS, LOCAL_GRAPHS, VIRTUAL_GRAPHS, NAMED_GRAPHS);

	private final PermissionSubject mSubject;

	private final ActionType mAction;

	private final PermissionObject mObject;

	private final IRI mID;

	private final SecurityResourceType mType;

    /**
     * Built lazily on the first getParts call, which is why it is not final.
     */
    private List<Set<String>> mParts;
    /**
     * Present only for a named-graph permission whose graph part is in WILDCARD_GRAPHS. implies
     * uses it as its only fallback.
     */
    private final Optional<DbNamedGraph> mSpecialNamedGraph;

	PermissionResourceImpl(final PermissionSubject theSubject,
	                       final ActionType theAction,
	                       final PermissionObject theObject) {
		mSubject = theSubject;
		mAction = theAction;
		mObject = theObject;
		mType = CoreResourceType.PERMISSION;
		// ResourceId.id reads this object, so it runs only after the subject, action and object
		// are assigned.
		mID = ResourceId.id(this);
        final DbNamedGraph dbNamedGraph = getNamedGraph(mObject.type().id(), mObject.name());
        mSpecialNamedGraph = dbNamedGraph != null && WILDCARD_GRAPHS.contains(dbNamedGraph.namedGraph) ?
                             Optional.ofNullable(dbNamedGraph) :
                             Optional.empty();
	}

    @Override
    public List<Set<String>> getParts() {
        if (mParts == null) {
            // ActionType.ALL becomes "*" and any other action becomes its lower-cased toString.
            // The type id and name are lower-cased too, so matching is case-insensitive.
            mParts = Lists.newArrayList(ImmutableSet.of(mAction == ActionType.ALL
                                                        ? "*"
                                                        : mAction.toString().toLowerCase()),
                                        ImmutableSet.of(mObject.type().id().toLowerCase()),
                                        ImmutableSet.of(mObject.name().toLowerCase()));
        }
        return mParts;
    }

    /**
     * Split a named graph permission resource of the form <code>db\graph</code>.
     *
     * @param resourceType The resource type label of the permission
     * @param resourceName the resource name from the permission (including the db)
     * @return the db and named graph, or <code>null</code> if the resource is not a named graph with a db part.
     */
    private static DbNamedGraph getNamedGraph(final String resourceType, final String resourceName) {
        if (resourceType.equals(CoreResourceType.NAMED_GRAPH.id())) {
            final int splitIndex = resourceName.indexOf('\\');
            if (splitIndex >= 0) {
                return new DbNamedGraph(resourceName.substring(0, splitIndex),
                                        resourceName.substring(splitIndex + 1));
            }
        }
        return null;
    }

    /**
     * Extract the parts from the given permission. This method only
     * handles the common case where the permission is a {@link
     * DrasatorPermission}. An empty list is returned for any other
     * implementation of {@link Permission}.
     *
     * @param permission the permission to get the parts from
     * @return the parts of the permission
     */
    private List<Set<String>> getParts(final Permission permission) {
        if (!(permission instanceof DrasatorPermission)) {
            return Collections.emptyList();
        }
        else {
            return ((DrasatorPermission) permission).getParts();
        }
    }

    @Override
    public boolean implies(final Permission permission) {
        // The wildcard-graph check runs only when the superclass rejects the permission and this
        // permission holds a wildcard graph. The filter keeps the Optional present only if the
        // lambda returns true.
        return super.implies(permission) ||
               mSpecialNamedGraph.filter(wildcardGraph -> {
                   final List<Set<String>> parts = getParts(permission);
                   // Anything other than the three parts action, type and name, including the
                   // empty list returned for other Permission kinds, cannot match.
                   if (parts.size() != 3) {
                       return false;
                   }

                   // Only the first element of each part set is read, and an empty set reads as
                   // "".
                   final String action = Iterables.getFirst(parts.get(0), "");
                   // unless this action is ALL, the other permission's action only has to contain this action's name
                   if (!mAction.equals(ActionType.ALL) && !action.contains(mAction.name().toLowerCase())) {
                       return false;
                   }

                   final String type = Iterables.getFirst(parts.get(1), "");
                   final String resource = Iterables.getFirst(parts.get(2), "");
                   // The other permission is split the same way, so it must itself be a db\graph
                   // named-graph permission. Otherwise the null result rejects it.
                   final DbNamedGraph dbNamedGraph = getNamedGraph(type, resource);
                   return dbNamedGraph != null && wildcardGraph.implies(dbNamedGraph);
               }).isPresent();
    }

    @Override
	public PermissionSubject subject() {
		return mSubject;
	}

	@Override
	public ActionType action() {
		return mAction;
	}

	@Override
	public PermissionObject object() {
		return mObject;
	}

	@Override
	public IRI id() {
		return mID;
	}

	@Override
	public SecurityResourceType type() {
		return mType;
	}

	@Override
	public String toString() {
		return String.format("%s:%s:%s", mSubject, mAction, mObject);
	}

	@Override
	public int hashCode() {
		// hashCode and equals both use only mID, which keeps them consistent with each other.
		return Objects.hashCode(mID);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		else if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		else {
			final PermissionResourceImpl other = (PermissionResourceImpl) theObj;
			return Objects.equal(mID, other.mID);
		}
	}

    /**
     * A representation of either a special wildcard named graph
     * or an actual named graph.
     */
    private static class DbNamedGraph {

        private final String db;
        private final String namedGraph;

        private DbNamedGraph(String db, String namedGraph) {
            // Lower-casing here matches the lower-cased parts that getParts produces for the other
            // permission.
            this.db = db.toLowerCase();
            this.namedGraph = namedGraph.toLowerCase();
        }

        boolean implies(DbNamedGraph other) {
            return (db.equals("*") || db.equals(other.db)) &&
                   (namedGraph.equals("*") ||
                    namedGraph.equals(ALL_GRAPHS) ||
                    namedGraph.equals(LOCAL_GRAPHS) && !isVirtual(other.namedGraph) ||
                    namedGraph.equals(VIRTUAL_GRAPHS) && isVirtual(other.namedGraph) ||
                    namedGraph.equals(NAMED_GRAPHS) && !DEFAULT_GRAPH.equals(other.namedGraph) && !isVirtual(other.namedGraph));
        }

        boolean isVirtual(String name) {
            // The virtual-graphs wildcard name itself also counts as virtual, so local and named
            // wildcards do not imply it.
            return name.startsWith("virtual://") || name.equals(VIRTUAL_GRAPHS);
        }
    }
}
