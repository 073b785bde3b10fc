/*
 * Keeps roles, role assignments, permissions and generic security resources in a graph store and
 * mirrors each kind in an in-memory map keyed by IRI. Reads are answered from those maps, and
 * writes go to the store first and to the maps after. The four maps sit together in one
 * Refreshables snapshot. refresh loads them from the ExistingSecurityResourcesLoader into new maps
 * and swaps the snapshot in a single volatile write, while the add and delete methods edit the
 * current snapshot's maps in place. Deletes run SPARQL updates: three reusable templates with
 * variables bound per call, or one-off queries built with format for set-based and two-sided
 * deletes.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

import static java.lang.String.format;
import static shadow.com.google.common.google.common.base.Preconditions.checkNotNull;

public final class IndexAuthorizationManager extends IndexPersistence implements AuthorizationManager, Refreshable {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexAuthorizationManager.class);

	/**
	 * Reusable role delete template; delete(Role) binds uri to one role's id, while deleteAllRoles
	 * sets it to null.
	 */
	private final UpdateQuery mRoleQuery;

	/**
	 * Reusable assignment delete template shared by five methods, each of which sets uri, user and
	 * role itself so values left by another method do not carry over.
	 */
	private final UpdateQuery mRoleAssignmentQuery;

	/**
	 * Reusable permission delete template; callers set uri and object, the two variables any
	 * method here binds.
	 */
	private final UpdateQuery mPermissionQuery;

	// holder to store the refreshable state in a consistent snapshot
	private volatile Refreshables mRefreshables = new Refreshables();

	/**
	 * May be null, in which case refresh does nothing and the cache stays the empty snapshot from
	 * the field initializer.
	 */
	private final ExistingSecurityResourcesLoader mResourcesLoader;

	/**
	 * Builds the templates and stores the loader before calling refresh, since refresh reads
	 * mResourcesLoader; its SecurityManagerException propagates out of the constructor.
	 */
	public IndexAuthorizationManager(String theDbName, TransactionalConnectableRWConnection theConnection, ExistingSecurityResourcesLoader theLoader, CancellationManager theCancellationManager) throws SecurityManagerException {
		super(theConnection, theDbName, theCancellationManager);

		mPermissionQuery = mQueryFactory.update(format(
			"prefix sec: <%s>\n" +
			"delete\n" +
			"where {\n" +
			"  ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object.\n" +
			"}", "tag:drasator.com:2011-10-11:drasator:security:"),
		"tag:drasator:api:");

		mRoleAssignmentQuery = mQueryFactory.update(format(
			"prefix sec: <%s>\n" +
			"delete\n" +
			"where {\n" +
			"  ?uri a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role.\n" +
			"}", "tag:drasator.com:2011-10-11:drasator:security:"),
		"tag:drasator:api:");

		mRoleQuery = mQueryFactory.update(format(
			"prefix sec: <%s>\n" +
			"delete\n" +
			"where {\n" +
			"  ?uri a sec:Role ; sec:name ?name.\n" +
			"}", "tag:drasator.com:2011-10-11:drasator:security:"),
		"tag:drasator:api:");

		mResourcesLoader = theLoader;
		refresh();
	}


	@Override
	public void refresh() throws SecurityManagerException {
		// With no loader this is a no-op: neither the parent state nor the snapshot is reloaded.
		if (mResourcesLoader != null) {
			super.refresh();

			// New maps are filled before being published, so readers keep the old snapshot until
			// the swap; a duplicate id from the loader keeps the last one returned.
			Map<IRI,Role> roles = new HashMap<>();
			Map<IRI,RoleAssignment> roleAssignments = new HashMap<>();
			Map<IRI,PermissionResource> permissions = new HashMap<>();
			Map<IRI,PermissionObject> resources = new HashMap<>();

			// load runs first; the existing* getters are read only after it.
			mResourcesLoader.load();

			for (Role aRole : mResourcesLoader.existingRoles()) {
				roles.put(aRole.id(), aRole);
			}

			for (RoleAssignment aRoleAssignment : mResourcesLoader.existingRoleAssignments()) {
				roleAssignments.put(aRoleAssignment.id(), aRoleAssignment);
			}

			for (PermissionResource aPerm : mResourcesLoader.existingPermissions()) {
				permissions.put(aPerm.id(), aPerm);
			}

			for (PermissionObject aRes : mResourcesLoader.existingGenericSecurityResources()) {
				resources.put(aRes.id(), aRes);
			}

			// One volatile write publishes all four maps together; anything in the old maps that
			// the loader did not return is gone from the cache.
			mRefreshables = new Refreshables(roles, roleAssignments, permissions, resources);
		}
	}

	/**
	 * Matches by equals on the assignment's user; used both to filter reads and to prune the cache
	 * after a store delete by user.
	 */
	private Predicate<RoleAssignment> userIs(final User theUser) {
		return input -> input.user().equals(theUser);
	}

	private Predicate<RoleAssignment> roleIs(final Role theRole) {
		return new Predicate<RoleAssignment>() {
			@Override
			public boolean apply(RoleAssignment input) {
				return input.role().equals(theRole);
			}
		};
	}

	/**
	 * Despite the parameter name, any PermissionSubject works; matching is equals on the
	 * permission's subject.
	 */
	private Predicate<PermissionResource> subjectIs(final PermissionSubject theRole) {
		return new Predicate<PermissionResource>() {
			@Override
			public boolean apply(PermissionResource input) {
				return input.subject().equals(theRole);
			}
		};
	}

	/**
	 * An ALL-type query object matches every permission whose object has the same name, whatever
	 * that object's type; other types need full equals. For example, an ALL object named sales
	 * matches permissions over two objects of different types that are both named sales.
	 */
	private Predicate<PermissionResource> objectIs(final PermissionObject theObject) {
		return new Predicate<PermissionResource>() {
			@Override
			public boolean apply(PermissionResource input) {
				PermissionObject aObject = input.object();

				if (theObject.type() == CoreResourceType.ALL) {
					return aObject.name().equals(theObject.name());
				}
				else {
					return aObject.equals(theObject);
				}
			}
		};
	}

	/**
	 * The assertExists overloads check the cache only, by id; the permission variant logs details
	 * at debug and keeps the exception message generic.
	 */
	private void assertExists(Role theRole) throws ResourceNotFoundException {
		if (!mRefreshables.mRoles.containsKey(theRole.id())) {
			throw new ResourceNotFoundException(theRole + " does not exist");
		}
	}

	private void assertExists(RoleAssignment theRoleAssignment) throws ResourceNotFoundException {
		if (!mRefreshables.mRoleAssignments.containsKey(theRoleAssignment.id())) {
			throw new ResourceNotFoundException(theRoleAssignment + " does not exist");
		}
	}

	private void assertExists(PermissionResource thePerm) throws ResourceNotFoundException {
		if (!mRefreshables.mPermissions.containsKey(thePerm.id())) {
			LOGGER.debug("Permission {} does not exist", thePerm);
			throw new ResourceNotFoundException("Permission does not exist.");
		}
	}

	@Override
	public void add(Role theRole) throws ResourceExistsException,
			SecurityManagerException {
		checkNotNull(theRole);

		// Duplicates are detected by id in the cache, not by asking the store.
		if (mRefreshables.mRoles.containsKey(theRole.id())) {
			throw new ResourceExistsException(theRole + " already exists");
		}

		// The store write comes before the cache update, so if the write throws, the put is never
		// reached.
		add(SecurityIndexes.toRdf(theRole));
		mRefreshables.mRoles.put(theRole.id(), theRole);
	}

	@Override
	public void add(RoleAssignment theRoleAssignment) throws ResourceExistsException,
			ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theRoleAssignment);

		if (mRefreshables.mRoleAssignments.containsKey(theRoleAssignment.id())) {
			throw new ResourceExistsException(theRoleAssignment + " already exists");
		}

		add(SecurityIndexes.toRdf(theRoleAssignment));
		mRefreshables.mRoleAssignments.put(theRoleAssignment.id(), theRoleAssignment);
	}

	@Override
	public void add(PermissionResource thePermission) throws ResourceExistsException,
			ResourceNotFoundException, SecurityManagerException {
		checkNotNull(thePermission);

		// Delegates to the list overload so single and batch adds share one duplicate check and
		// one store write.
		add(Collections.singletonList(thePermission));
	}

	@Override
	public void add(List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
		// The whole list is checked before anything is written, so an existing id anywhere aborts
		// the call with nothing stored.
		for (PermissionResource aResource : thePermissions) {
			if (mRefreshables.mPermissions.containsKey(aResource.id())) {
				throw new ResourceExistsException(aResource + " exists");
			}
		}

		// One RDF write for the whole batch; the cache is filled only after it returns.
		add(SecurityIndexes.toRdf(thePermissions));
		for (PermissionResource aResource : thePermissions) {
			mRefreshables.mPermissions.put(aResource.id(), aResource);
		}
	}

	@Override
	public void delete(Role theRole) throws ResourceNotFoundException,
			ResourceInUseException, SecurityManagerException {
		checkNotNull(theRole);
		assertExists(theRole);

		mRoleQuery.parameter("uri", theRole.id());
		try {
			mRoleQuery.execute();
			// Cache removal sits after execute inside the try, so a QueryExecutionFailure leaves
			// the role cached and is rewrapped as SecurityManagerException.
			mRefreshables.mRoles.remove(theRole.id());
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role", e);
		}
	}

	@Override
	public void delete(RoleAssignment theRoleAssignment)
			throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theRoleAssignment);
		assertExists(theRoleAssignment);

		// user and role may still hold values from deleteRoleAssignments(User) or (Role); both are
		// reset to null before uri is bound.
		mRoleAssignmentQuery.parameter("user", (Value)null);
		mRoleAssignmentQuery.parameter("role", (Value)null);
		mRoleAssignmentQuery.parameter("uri", theRoleAssignment.id());
		try {
			mRoleAssignmentQuery.execute();
			mRefreshables.mRoleAssignments.remove(theRoleAssignment.id());
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role assignment", e);
		}
	}

	@Override
	public void delete(PermissionResource thePermission)
			throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(thePermission);
		assertExists(thePermission);

		// object may still hold an id from deletePermissions(PermissionObject), so it is reset
		// before uri is bound.
		mPermissionQuery.parameter("object", (Value)null);
		mPermissionQuery.parameter("uri", thePermission.id());
		try {
			mPermissionQuery.execute();
			mRefreshables.mPermissions.remove(thePermission.id());
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the permission", e);
		}
	}

	@Override
	public void deleteAllRoles() throws SecurityManagerException {
		// uri is reset so no single role is selected; after execute the whole role map is emptied.
		mRoleQuery.parameter("uri", (Value)null);
		try {
			mRoleQuery.execute();
			mRefreshables.mRoles.clear();
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the roles", e);
		}
	}


	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException {
		mRoleAssignmentQuery.parameter("uri", (Value)null);
		mRoleAssignmentQuery.parameter("user", (Value)null);
		mRoleAssignmentQuery.parameter("role", (Value)null);
		try {
			mRoleAssignmentQuery.execute();
			mRefreshables.mRoleAssignments.clear();
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role assignments", e);
		}
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException {
		mPermissionQuery.parameter("uri", (Value)null);
		mPermissionQuery.parameter("object", (Value)null);
		try {
			mPermissionQuery.execute();
			mRefreshables.mPermissions.clear();
		}
		catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the permissions", e);
		}
	}

	@Override
	public void deleteRoleAssignments(User theUser) throws SecurityManagerException,
			ResourceNotFoundException {
		// Only user is bound; execute here sits outside any try, unlike the single-item deletes.
		mRoleAssignmentQuery.parameter("uri", (Value)null);
		mRoleAssignmentQuery.parameter("role", (Value)null);
		mRoleAssignmentQuery.parameter("user", theUser.id()).execute();

		// The cache is pruned with the entry iterator, whose remove drops entries mid-walk without
		// a ConcurrentModificationException.
		Iterator<Map.Entry<IRI, RoleAssignment>> aIter = mRefreshables.mRoleAssignments.entrySet().iterator();

		while (aIter.hasNext()) {
			Map.Entry<IRI, RoleAssignment> aEntry = aIter.next();
			RoleAssignment aRA = aEntry.getValue();
			if (userIs(theUser).apply(aRA)) {
				aIter.remove();
			}
		}
	}

	@Override
	public void deleteRoleAssignments(Role theRole) throws SecurityManagerException,
			ResourceNotFoundException {
		mRoleAssignmentQuery.parameter("uri", (Value)null);
		mRoleAssignmentQuery.parameter("user", (Value)null);
		// Same shape as the user overload, with role as the only bound variable.
		mRoleAssignmentQuery.parameter("role", theRole.id()).execute();

		Iterator<Map.Entry<IRI, RoleAssignment>> aIter = mRefreshables.mRoleAssignments.entrySet().iterator();

		while (aIter.hasNext()) {
			Map.Entry<IRI, RoleAssignment> aEntry = aIter.next();
			RoleAssignment aRA = aEntry.getValue();
			if (roleIs(theRole).apply(aRA)) {
				aIter.remove();
			}
		}
	}

	@Override
	public void deletePermissions(PermissionObject theResource) throws SecurityManagerException {
		final Iterable<PermissionResource> aPerms;
		// A subject can sit on either side of a permission, so its permissions are gathered both
		// ways; both sets are built now, while the cache still holds them.
		if (theResource instanceof PermissionSubject) {
			aPerms = Iterables.concat(permissionsOf((PermissionSubject) theResource), permissionsOver(theResource));
			// The first union branch deletes permissions whose subject is this resource, the
			// second those whose object is; each branch binds the fixed IRI to the variable it
			// replaced, so the delete clause can name all four triples.
			mQueryFactory
				.update(format("prefix sec: <%s>\n" +
						"delete { ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object }\n" +
						"where {\n" +
						"  { ?uri a sec:Permission ; sec:hasPermissionSubject <%s> ; sec:permissionAction ?action ; sec:hasPermissionObject ?object. bind(<%s> as ?subject)}\n union \n " +
						"{ ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject <%s>. bind(<%s> as ?object)}}",
						"tag:drasator.com:2011-10-11:drasator:security:", theResource.id(), theResource.id(), theResource.id(), theResource.id()),
					"tag:drasator:api:")
				.execute();
		}
		else {
			// A resource that is not a PermissionSubject is matched only as an object; uri is
			// reset first because delete(PermissionResource) may have left it set.
			aPerms = permissionsOver(theResource);
			mPermissionQuery.parameter("uri", (Value)null);
			mPermissionQuery.parameter("object", theResource.id()).execute();
		}

		// The cache is pruned by id from the sets gathered before the store delete; for an
		// ALL-type resource permissionsOver gathered them by name.
		aPerms.forEach(p -> mRefreshables.mPermissions.remove(p.id()));
	}

	@Override
	public void deletePermissions(Iterable<PermissionResource> thePermissions) throws SecurityManagerException, ResourceNotFoundException {
		// Every permission is checked before the delete, so one unknown id throws
		// ResourceNotFoundException and nothing is removed. The iterable is walked three times, so
		// it must be re-iterable.
		thePermissions.forEach(this::assertExists);

		// Ids a and b become values ?uri { <a> <b> }, restricting the delete to those permissions;
		// an empty iterable gives an empty VALUES block, which matches nothing.
		mQueryFactory
			.update(format("prefix sec: <%s>\n" +
					"delete { ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object }\n" +
					"where {\n" +
					"  ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object.\n" +
					"  values ?uri { %s } \n" +
					"}",
					"tag:drasator.com:2011-10-11:drasator:security:",
					Joiner.on(' ').join(Iterables.transform(thePermissions, u -> "<" + u.id() + ">"))),
				"tag:drasator:api:")
			.execute();

		thePermissions.forEach(p -> mRefreshables.mPermissions.remove(p.id()));
	}

	@Override
	public void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) throws SecurityManagerException, ResourceNotFoundException {
		// Same VALUES pattern as deletePermissions(Iterable), applied to role assignments.
		mQueryFactory
			.update(format("prefix sec: <%s>\n" +
					"delete { ?uri a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role }\n" +
					"where {\n" +
					"  ?uri a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role.\n" +
					"  values ?uri { %s } \n" +
					"}",
					"tag:drasator.com:2011-10-11:drasator:security:",
					Joiner.on(' ').join(Iterables.transform(theRoleAssignments, u -> "<" + u.id() + ">"))),
				"tag:drasator:api:")
			.execute();

		theRoleAssignments.forEach(p -> mRefreshables.mRoleAssignments.remove(p.id()));
	}

	@Override
	public void clear() throws SecurityManagerException {
		// Each bulk delete clears its own map only after its query succeeds, so a failure part-way
		// leaves later kinds untouched in both store and cache.
		deleteAllRoles();
		deleteAllRoleAssignments();
		deleteAllPermissions();

		// Resources are removed through the RDF-level delete, not delete(PermissionObject), so the
		// map being iterated is not changed inside the loop; it is cleared once afterwards.
		for(PermissionObject aObj : mRefreshables.mResources.values()) {
			delete(SecurityIndexes.toRdf(aObj));
		}
		mRefreshables.mResources.clear();
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException {
		// Copying into an ImmutableSet hands callers a snapshot that later cache edits do not
		// change.
		return ImmutableSet.copyOf(mRefreshables.mRoles.values());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(User theUser)
			throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		// Filters the cached assignments by user equality; an unknown user yields an empty set,
		// not ResourceNotFoundException.
		return mRefreshables.mRoleAssignments.values().stream()
			.filter(userIs(theUser))
			.collect(ImmutableSet.<RoleAssignment>toImmutableSet());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(Role theRole)
			throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theRole);

		// Filters by role equality; an unknown role yields an empty set.
		return mRefreshables.mRoleAssignments.values().stream()
			.filter(roleIs(theRole))
			.collect(ImmutableSet.<RoleAssignment>toImmutableSet());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments()
			throws SecurityManagerException {
		return ImmutableSet.copyOf(mRefreshables.mRoleAssignments.values());
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject)
			throws SecurityManagerException {
		checkNotNull(theSubject);

		// Filters by subject equality against the cache.
		return mRefreshables.mPermissions.values().stream()
			.filter(subjectIs(theSubject))
			.collect(ImmutableSet.<PermissionResource>toImmutableSet());
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject)
			throws SecurityManagerException {
		checkNotNull(theObject);

		// objectIs applies the name rule for ALL-type objects, so one call can return permissions
		// over several objects.
		return mRefreshables.mPermissions.values().stream()
			.filter(objectIs(theObject))
			.collect(ImmutableSet.<PermissionResource>toImmutableSet());
	}

	@Override
	public boolean roleExists(Role theRole) throws SecurityManagerException {
		checkNotNull(theRole);

		return mRefreshables.mRoles.containsKey(theRole.id());
	}

	@Override
	public boolean roleAssignmentExists(RoleAssignment theRoleAssignment)
			throws SecurityManagerException {
		checkNotNull(theRoleAssignment);

		return mRefreshables.mRoleAssignments.containsKey(theRoleAssignment.id());
	}

	@Override
	public boolean permissionExists(PermissionResource thePermission)
			throws SecurityManagerException {
		checkNotNull(thePermission);

		return mRefreshables.mPermissions.containsKey(thePermission.id());
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions()
			throws SecurityManagerException {
		return ImmutableSet.copyOf(mRefreshables.mPermissions.values());
	}

	@Override
	public void add(PermissionObject theObject) throws SecurityManagerException, ResourceExistsException {
		checkNotNull(theObject);

		// exists applies the ALL-type name rule, so adding any object whose name an ALL-type query
		// would match fails with ResourceExistsException.
		if (exists(theObject)) {
			throw new ResourceExistsException(theObject + " already exists.");
		}

		// Stored in the store first and cached by id only after the write returns.
		add(SecurityIndexes.toRdf(theObject));
		mRefreshables.mResources.put(theObject.id(), theObject);
	}

	@Override
	public void delete(PermissionObject theObject)
			throws ResourceNotFoundException {
		checkNotNull(theObject);

		// Uses the same exists rule; the removal below is keyed by this object's own id.
		if (!exists(theObject)) {
			throw new ResourceNotFoundException(theObject + " does not exist.");
		}

		delete(SecurityIndexes.toRdf(theObject));
		mRefreshables.mResources.remove(theObject.id());
	}

	@Override
	public boolean exists(PermissionObject theObject) {
		// Non-ALL objects are looked up by id.
		if (theObject.type() != CoreResourceType.ALL) {
			return mRefreshables.mResources.containsKey(theObject.id());
		}
		else {
			// for the ALL type, any resource with the same name counts
			return Iterables.any(mRefreshables.mResources.values(), n -> n.name().equals(theObject.name()));
		}
	}

	@Override
	public void dispose() {
		try {
			// Closes the connection inherited from IndexPersistence. Any exception goes to
			// Utilities.rethrow, and what it returns is thrown.
			mConnection.close();
		}
		catch (Exception theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Groups the four IRI-keyed maps so refresh can replace them with one reference swap; the maps
	 * are mutable and are edited in place by the add and delete methods.
	 */
	private static class Refreshables {
		private final Map<IRI,Role> mRoles;
		private final Map<IRI,RoleAssignment> mRoleAssignments;
		private final Map<IRI,PermissionResource> mPermissions;
		private final Map<IRI,PermissionObject> mResources;

		public Refreshables() {
			this(Maps.<IRI, Role>newHashMap(),
				Maps.<IRI, RoleAssignment>newHashMap(),
				Maps.<IRI, PermissionResource>newHashMap(),
				Maps.<IRI, PermissionObject>newHashMap());
		}

		/**
		 * Keeps the given maps themselves, not copies, so refresh's freshly built maps become the
		 * live cache.
		 */
		public Refreshables(Map<IRI,Role> roles,
				Map<IRI,RoleAssignment> roleAssignments,
				Map<IRI, PermissionResource> permissions,
				Map<IRI, PermissionObject> resources) {
			mRoles = roles;
			mRoleAssignments = roleAssignments;
			mPermissions = permissions;
			mResources = resources;
		}
	}
}
