/*
 * Collects named-graph IRIs into a read set and a write set. It then turns each IRI into a
 * NAMED_GRAPH permission on one database and adds it to, or removes it from, a user or role
 * through the PermissionManager. Callers start with on(...), fill the sets with read, write or rw,
 * then call a grant or revoke method. The sets are never cleared, so one builder can apply the
 * same graphs to several subjects in turn. Because sets drop duplicates, naming a graph twice
 * still yields one permission.
 */
package com.selrobex.drasator.security;

import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>A convenience class for easily granting or revoking read and write access to specific named graphs
 * to users or roles.</p>
 *
 */
public final class NamedGraphPermissions {

	private final PermissionManager mPermissionManager;

	private final String mDb;

	/**
	 * Hash sets iterate in no fixed order, so permissions reach the manager in no fixed order.
	 */
	private final Set<IRI> mRead = Sets.newHashSet();
	private final Set<IRI> mWrite = Sets.newHashSet();

	private NamedGraphPermissions(PermissionManager thePermissionManager, String theDb) {
		mPermissionManager = thePermissionManager;
		mDb = theDb;
	}


	public static NamedGraphPermissions on(PermissionManager theAdminConnection, String theDb) {
		return new NamedGraphPermissions(theAdminConnection, theDb);
	}

	/**
	 * The first IRI is required. The guard covers an explicit null varargs array.
	 */
	public NamedGraphPermissions read(IRI theURI, IRI... theOtherURIS) {
		mRead.add(theURI);
		if (theOtherURIS != null) {
			Collections.addAll(mRead, theOtherURIS);
		}
		return this;
	}

	public NamedGraphPermissions write(IRI theURI, IRI... theOtherURIs) {
		mWrite.add(theURI);
		if (theOtherURIs != null) {
			Collections.addAll(mWrite, theOtherURIs);
		}
		return this;
	}

	/**
	 * Each IRI goes into both sets, so a grant creates one READ and one WRITE permission for it.
	 */
	public NamedGraphPermissions rw(IRI theURI, IRI... theOtherURIs) {
		mRead.add(theURI);
		mWrite.add(theURI);
		if (theOtherURIs != null) {
			for (IRI aURI : theOtherURIs) {
				mRead.add(aURI);
				mWrite.add(aURI);
			}
		}
		return this;
	}

	public NamedGraphPermissions grantUser(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, true);
		return this;
	}

	public NamedGraphPermissions grantRole(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, true);
		return this;
	}

	public NamedGraphPermissions revokeUser(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, false);
		return this;
	}

	public NamedGraphPermissions revokeRole(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, false);
		return this;
	}

	private NamedGraphPermissions modifyPermissions(String theSubj, boolean theIsUser, boolean theIsGrant) throws DrasatorSecurityException {

		if (theIsUser && theIsGrant) {
			mPermissionManager.deleteUserPerm(
					Permissions.create(theSubj, ActionType.ALL, CoreResourceType.NAMED_GRAPH, mDb, "*"));
		}

		// Each IRI's string form becomes the resource name under mDb.
		for (IRI aRead : mRead) {
			final Permission aPermission = Permissions.create(theSubj, ActionType.READ, CoreResourceType.NAMED_GRAPH, mDb, aRead.toString());
			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				} else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			}
			else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				}
				else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}

		// If a manager call throws partway through, the changes already made by the read loop and
		// by earlier iterations stay in place, because nothing here undoes them.
		for (IRI aWrite : mWrite) {
			final Permission aPermission = Permissions.create(theSubj, ActionType.WRITE, CoreResourceType.NAMED_GRAPH, mDb, aWrite.toString());
			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				} else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			}
			else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				}
				else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}

		return this;
	}
}
