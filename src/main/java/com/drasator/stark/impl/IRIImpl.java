/*
 * Holds an IRI string plus the index where its local name starts, so namespace and localName are
 * just substrings. The index is either the length of an explicit namespace or the result of
 * getLocalNameIndex on the trimmed string. Equality and hashing use only the full string.
 */
package com.drasator.stark.impl;

import com.drasator.stark.IRI;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implementation for {@link IRI}.
 */
public final class IRIImpl implements IRI {
    /**
     * Read once from the stark.relative_uri system property when the class loads, and false when
     * the property is absent.
     */
    private static final boolean RELATIVE_URI = Boolean.parseBoolean(System.getProperty("stark.relative_uri", "false"));
    private static final long serialVersionUID = 8492682135904384990L;
    private final String mURI;
    private final int mIndex; //points to the beginning of the local name

    public IRIImpl(final @Nonnull String theURI) {
        // The string is trimmed before the split point is found, so surrounding whitespace never
        // ends up in the namespace or the local name.
        this.mURI = Preconditions.checkNotNull(theURI, "URI string must be != null in IRIImpl").trim();
        this.mIndex = getLocalNameIndex(mURI);
    }

    public IRIImpl(final @Nonnull String nameSpace, final String localName) {
        Preconditions.checkNotNull(nameSpace, "namespace part must be supplied for IRI");
        Preconditions.checkNotNull(localName, "local name part must be supplied for IRI");
        this.mURI = nameSpace + localName;
        // The split falls exactly at the end of the given namespace, with no separator search.
        this.mIndex = nameSpace.length();
    }

    public static int getLocalNameIndex(@Nonnull String uri) {
        int separatorIdx = uri.indexOf('#');
        if(separatorIdx < 0)
            separatorIdx = uri.lastIndexOf('/');
        if(separatorIdx < 0)
            separatorIdx = uri.lastIndexOf(':');
        if(separatorIdx < 0)
        {
            // Without a separator, relative mode returns 0, making the whole string the local
            // name; otherwise construction throws.
            if(! RELATIVE_URI)
                throw new IllegalArgumentException("No separator character found in the URI: " + uri);
            else
                return separatorIdx + 1; //in relative IRI case, everything is the local name
        }
        return separatorIdx + 1;
    }

    @Nonnull
    @Override
    public String namespace() {
        return mURI.substring(0, mIndex);
    }

    @Nonnull
    @Override
    public String localName() {
        return mURI.substring(mIndex);
    }

    @Override
    public int hashCode() {
        return mURI.hashCode();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null)
            return false;
        else if (theObj == this)
            return true;
        else if (theObj instanceof IRIImpl) {
            IRIImpl aURI = (IRIImpl) theObj;
            // Only the string counts, whatever the split between namespace and local name.
            return mURI.equals(aURI.mURI);
        } else if (theObj instanceof IRI) {
            // Other IRI types match when their toString text equals this string.
            return theObj.toString().equals(mURI);
        }
        return false;
    }

    @Override
    public String toString() {
        return mURI;
    }
}
