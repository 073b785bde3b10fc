/*
 * Holds an IRI string split into a namespace and a local name, where the split point comes from
 * getLocalNameIndex unless the caller passes both parts. Instances are immutable, and hashing and
 * equality use only the joined string.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

@Deprecated
public final class DrasatorIRI extends DrasatorResource {

	/**
	 * Whether or not URIs without any separator character are accepted
	 */
	private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

	private static final long serialVersionUID = 8492682135904384990L;

	private final String mURI;
	private final String mLocalName;
	private final String mNamespace;

	DrasatorIRI(String theURI) {
		mURI = theURI.trim();

		int aIndex = getLocalNameIndex(mURI);
		mLocalName = mURI.substring(aIndex);
		mNamespace = mURI.substring(0, aIndex);
	}

	/**
	 * Each part is trimmed on its own and the two are joined as they are, so no separator check
	 * applies here.
	 */
	DrasatorIRI(String theNS, String theLocalName) {
		mLocalName = theLocalName.trim();
		mNamespace = theNS.trim();
		mURI = mNamespace + mLocalName;
	}

	public static int getLocalNameIndex(final String uri) {
		int separatorIdx = uri.indexOf('#');
		if (separatorIdx < 0) {
			separatorIdx = uri.lastIndexOf('/');
		}
		if (separatorIdx < 0) {
			separatorIdx = uri.lastIndexOf(':');
		}
		if (separatorIdx < 0 && !RELATIVE_URI) {
			throw new IllegalArgumentException("No separator character found in the URI: " + uri);
		}

		return separatorIdx + 1;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getLocalName() {
		return mLocalName;
	}

	public String stringValue() {
		return mURI;
	}

	@Override
	public int hashCode() {
		return mURI.hashCode();
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof DrasatorIRI) {
			DrasatorIRI aURI = (DrasatorIRI) theObj;
			// Equality and hashCode both use the full URI, so equal objects always have matching
			// hashes.
			return mURI.equals(aURI.mURI);
		}

		if (theObj instanceof DrasatorIRI) {
			return ((DrasatorIRI) theObj).stringValue().equals(mURI);
		}

		return false;
	}

	@Override
	public String toString() {
		return mURI;
	}
}
