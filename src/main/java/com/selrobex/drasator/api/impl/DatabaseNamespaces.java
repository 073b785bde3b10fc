/*
 * Keeps a sorted local copy of one database's namespace option, read from the admin connection
 * once, when constructed. add and remove change that copy first and then write the whole
 * collection back to the server, but only when the local copy really changed. Changes made to the
 * server by others after construction are not seen by this object.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

public final class DatabaseNamespaces implements NamespacesInfo {

	/**
	 * The DBMS to communicate with the server
	 */
	private final AdminConnection mDBMS;

	/**
	 * The name of the database
	 */
	private final String mName;

	/**
	 * The list of namespaces
	 */
	private final Collection<Namespace> mNamespaces;

	public DatabaseNamespaces(final AdminConnection theDBMS, final String theName) throws DrasatorException {
		mDBMS = theDBMS;
		mName = theName;
		// A TreeSet keeps the namespaces ordered by their natural ordering, so Namespace must be
		// comparable.
		mNamespaces = Sets.newTreeSet(mDBMS.get(mName, DatabaseOptions.NAMESPACES));
	}

	public String getName() {
		return mName;
	}

	@Override
	public Iterator<Namespace> iterator() {
		return mNamespaces.iterator();
	}

	private boolean removeLocal(final String thePrefix) {
		return Iterables.removeIf(mNamespaces,
				theNamespace -> theNamespace.prefix().equals(thePrefix));
	}

	@Override
	public boolean remove(final String thePrefix) {
		// Short-circuit: when no namespace has the prefix, false is returned and the server is not
		// contacted.
		return removeLocal(thePrefix) && commit();
	}

	private boolean addLocal(final String thePrefix, final String theNamespace) {
		for (final Iterator<Namespace> i = mNamespaces.iterator(); i.hasNext();) {
			final Namespace aNamespace = i.next();
			// One entry per prefix is kept: the same prefix and IRI is a no-op that returns false,
			// while a new IRI replaces the old entry.
			if (aNamespace.prefix().equals(thePrefix)) {
				if (aNamespace.iri().equals(theNamespace)) {
					return false;
				}
				i.remove();
				break;
			}
		}

		mNamespaces.add(Values.namespace(thePrefix, theNamespace));

		return true;
	}

	@Override
	public boolean add(final Namespace theNamespace) {
		// Only commits when addLocal reported a change.
		return addLocal(theNamespace.prefix(), theNamespace.iri()) && commit();
	}

	private boolean commit() {
		// The whole collection is sent, so the server's list is replaced by the local copy; the
		// method always reports true.
		mDBMS.set(mName, DatabaseOptions.NAMESPACES, mNamespaces);

		return true;
	}
}
