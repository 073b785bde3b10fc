/*
 * Loads every user, role, generic resource, role assignment and permission from an index into
 * in-memory maps keyed by IRI, and hands out immutable copies of them. load opens a connection,
 * runs the queries inside one transaction, and records the index's last committed transaction id.
 * Each accessor compares that id with the index's current one and reloads when they differ, so
 * readers see the state as of the latest commit. Subclasses supply the user, role and
 * role-assignment maps, while generic resources and permissions are read here. Permissions are
 * resolved against maps loaded before them, and all public methods are synchronized, so a reload
 * and a read never interleave.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.User;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

public abstract class AbstractExistingSecurityResourcesLoader implements ExistingSecurityResourcesLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExistingSecurityResourcesLoader.class);

	/**
	 * Protected so subclasses can reach the loaded users and roles. getSubject and getObject read
	 * them while permissions are resolved.
	 */
	protected Map<IRI, User>              mUsers;
	protected Map<IRI, Role>              mRoles;
	private Map<IRI, PermissionObject>    mGenericResources;
	private Map<IRI, RoleAssignment>      mRoleAssignments;
	private Map<IRI, PermissionResource>  mPermissions;

	private final Index                    mIndex;

  /**
   * Open only for the duration of load and closed in its finally block. mQueryFactory is built on
   * this connection, so its queries run while load is building the maps.
   */
  private IndexConnection                mConnection;
  protected DefaultQueryFactory          mQueryFactory;

  protected final SecurityResourceFactory mResourceFactory;
  private final CancellationManager mCancellationManager;
  /**
   * Starts as a random UUID rather than null. needsRefresh compares it with the index's last
   * committed transaction id, and because a fresh random id will not match, the first accessor
   * call runs load.
   */
  private UUID mLoadCommitId = UUID.randomUUID();

	/**
	 * Only stores the collaborators; the index is first read on the first load.
	 */
	public AbstractExistingSecurityResourcesLoader(Index theIndex, SecurityResourceFactory theResourceFactory, CancellationManager theCancellationManager) {
		mIndex = theIndex;
		mResourceFactory = theResourceFactory;
		mCancellationManager = theCancellationManager;
	}

  @Override
  public synchronized void load() throws SecurityManagerException {
    try {
      mConnection = mIndex.openConnection();
      mConnection.begin();
      // The factory is bound to the connection just begun, so every map builder below reads inside
      // this one transaction. Its monitor comes from a supplier over the cancellation manager and
      // the index name.
      mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection), () -> DefaultQueryFactory.getDefaultMonitor(mCancellationManager, mIndex.getName()));

      // Order matters: permissionsMap looks up subjects and objects in mUsers, mRoles and
      // mGenericResources, so those must be filled first. Each field is replaced as soon as its
      // map is built. A failure part way therefore leaves the earlier maps new and mLoadCommitId
      // unchanged, so the next accessor reloads.
      mUsers = usersMap();
      mRoles = rolesMap();
      mGenericResources = genericSecurityResourcesMap();
      mRoleAssignments = roleAssignmentsMap();
      mPermissions = permissionsMap();
      // Recorded only after every map has been built, which is what marks the loaded state as
      // current for needsRefresh.
      mLoadCommitId = mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
      mConnection.commit();

    }
    catch (IndexException e) {
      // Rollback errors are attached as suppressed exceptions to the original IndexException
      // rather than replacing it. Only IndexException is handled here; a SecurityManagerException
      // from a map builder passes straight out, and only the finally block closes the connection.
      if (mConnection != null) {
        AutoCloser.close(e::addSuppressed, mConnection::rollback);
      }
      throw new SecurityManagerException(e);
    }
    finally {
      // Runs on both the success and failure paths, so no connection outlives a call to load.
      AutoCloser.close(mConnection);
    }
  }

  private boolean needsRefresh() {
    // Example: state loaded at transaction A while the index now reports B, so the ids differ and
    // a reload happens. With no index this is always false. A null recorded id forces a reload on
    // every call.
    return mIndex != null && (mLoadCommitId == null || !mLoadCommitId.equals(mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX)));
  }

  @Override
  public synchronized ImmutableCollection<User> existingUsers() throws SecurityManagerException {
    if (needsRefresh()) {
      load();
    }

    // Returns a copy, so a later reload that replaces mUsers does not change what callers already
    // hold. The other accessors follow the same pattern.
    return ImmutableSet.copyOf(mUsers.values());
  }

  @Override
  public synchronized ImmutableCollection<Role> existingRoles() throws SecurityManagerException {
    if (needsRefresh()) {
      load();
    }

    return ImmutableSet.copyOf(mRoles.values());
  }

  @Override
  public synchronized ImmutableCollection<PermissionObject> existingGenericSecurityResources() throws SecurityManagerException {
    if (needsRefresh()) {
      load();
    }

    return ImmutableSet.copyOf(mGenericResources.values());
  }

  @Override
  public synchronized ImmutableCollection<RoleAssignment> existingRoleAssignments() throws SecurityManagerException {
    // Also reloads when role assignments were never loaded, independent of the commit id.
    if (mRoleAssignments == null || needsRefresh()) {
      load();
    }

    return ImmutableSet.copyOf(mRoleAssignments.values());
  }

  @Override
  public synchronized ImmutableCollection<PermissionResource> existingPermissions() throws SecurityManagerException {
    if (needsRefresh()) {
      load();
    }

    return ImmutableSet.copyOf(mPermissions.values());
  }

	/**
	 * Returns a map from user IRI to User for all users in the index.
	 */
  protected abstract Map<IRI, User> usersMap() throws SecurityManagerException;

	/**
	 * Returns a map from role IRI to Role for all roles in the index.
	 */
  protected abstract Map<IRI, Role> rolesMap() throws SecurityManagerException;

	/**
	 * Returns a map from generic resource IRI to resource for all generic resources in the index.
	 */
  private Map<IRI, PermissionObject> genericSecurityResourcesMap() throws SecurityManagerException {
    // These names must match the SELECT variables of the query below.
    final String varURI = "resource",
                 varName = "resourcename",
                 varGenericType = "resourcetype";

    // Only resources typed as generic resources that have both a name and a
    // genericSecurityResourceType appear in the results, so every row binds all three variables.
    final String aQuery =
      String.format("prefix sec: <%s>\n" +
             "select ?resource ?resourcename ?resourcetype\n" +
             "where {\n" +
             "  ?resource a sec:GenericResource ; sec:name ?resourcename ; sec:genericSecurityResourceType ?resourcetype .\n" +
             "}",
             "tag:drasator.com:2011-10-11:drasator:security:");

    Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

    // Try-with-resources closes the result even when a row throws. A query failure becomes a
    // SecurityManagerException.
    try (SelectQueryResult aResult = aIndexQuery.execute()) {

      Map<IRI, PermissionObject> result = Maps.newHashMap();

      while (aResult.hasNext()) {
        BindingSet aBS = aResult.next();

        String name = aBS.literal(varName).map(Literal::label).get();

        // The type is looked up by its literal label, and an unknown label yields null.
        SecurityResourceType aType = SecurityResourceTypes.get(aBS.literal(varGenericType).map(Literal::label).get());
        if (aType == null) {
          // Unknown types are logged and skipped rather than failing the whole load, so one bad
          // row does not hide the other resources.
          LOGGER.warn("{} is not a known security resource type, skipping.", aBS.binding(varGenericType).get().value().toString());
          continue;
        }

        // With DefaultSecurityResourceFactory, a USER or ROLE type produces a User or Role rather
        // than a DefaultResource.
        PermissionObject aResource = mResourceFactory.createResource(aType, name);

        IRI aURI = aBS.iri(varURI).get();

        // HashMap.put replaces existing entries, so if a resource yields several rows, the last
        // row read determines its entry.
        result.put(aURI, aResource);
      }

      return result;
    }
    catch (QueryExecutionFailure e) {
      throw new SecurityManagerException(e);
    }
  }

	/**
	 * Returns a map from role assignment IRI to RoleAssignment for all role assignments in the index.
	 */
  protected abstract Map<IRI, RoleAssignment> roleAssignmentsMap() throws SecurityManagerException;

	/**
	 * Returns a map from permission IRI to permission for all permissions in the index.
	 */
  private Map<IRI, PermissionResource> permissionsMap() throws SecurityManagerException {

    final String varURI = "resource",
                 varSubject = "subject",
                 varAction = "action",
                 varObject = "object";

    final String aQuery =
      String.format("prefix sec: <%s>\n" +
             "select ?resource ?subject ?action ?object\n" +
             "where {\n" +
             "  ?resource a sec:Permission; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object.\n}",
             "tag:drasator.com:2011-10-11:drasator:security:");

    Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

    try (SelectQueryResult aResult = aIndexQuery.execute()) {
      Map<IRI, PermissionResource> result = Maps.newHashMap();

      while (aResult.hasNext()) {
        BindingSet aBS = aResult.next();

        // A subject or object IRI that matches no loaded resource causes the row to be skipped
        // with a debug log, for example a permission whose user was not loaded.
        IRI permissionSubjectURI = aBS.iri("subject").orElse(null);
        IRI permissionObjectURI  = aBS.iri("object").orElse(null);

        PermissionSubject permissionSubject = getSubject(permissionSubjectURI);
        if (permissionSubject == null) {
          LOGGER.debug("Found permission for unrecognized subject: {}", permissionSubjectURI);
          continue;
        }

        // Objects may be users, roles or generic resources; see getObject.
        PermissionObject permissionObject = getObject(permissionObjectURI);
        if (permissionObject == null) {
          LOGGER.debug("Found permission for unrecognized object: {}", permissionObjectURI);
          continue;
        }

        // The label is lower-cased before parsing, so a stored action such as "READ" is parsed as
        // "read".
        ActionType permissionAction = ActionType.fromString(aBS.binding("action").get().literal().get().label().toLowerCase());

        PermissionResource aResource = mResourceFactory.createPermission(permissionSubject, permissionAction, permissionObject);
        // Keyed by the permission's own IRI, not by its subject or object.
        result.put(aBS.iri("resource").get(), aResource);
      }

      return result;
    }
    catch (QueryExecutionFailure e) {
      throw new SecurityManagerException(e);
    }
  }

	/**
	 * Get the permission subject from the specified URI.
	 */
	private PermissionSubject getSubject(IRI theURI) {
		// A user match wins over a role with the same IRI.
		User aUser = mUsers.get(theURI);
		return aUser != null ? aUser : mRoles.get(theURI);
	}

	/**
	 * Get the permission object from the specified URI.
	 */
	private PermissionObject getObject(IRI theURI) {
		// Users and roles can also be permission objects. Generic resources are consulted only
		// when neither matches.
		PermissionObject aObject = getSubject(theURI);
		return aObject != null ? aObject : mGenericResources.get(theURI);
	}

}
