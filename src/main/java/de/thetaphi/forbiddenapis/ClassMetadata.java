/*
 * Immutable record of one class as the lookup reports it: its name, its super class name, the
 * names of the interfaces it implements, and whether it is a runtime class. It holds only what the
 * constructor receives and hands it back unchanged through the getters.
 */
package de.thetaphi.forbiddenapis;

import java.util.Arrays;
import java.util.List;

/**
 * What a {@link RelatedClassLookup} tells about a class: its name, the name of its super class (null for
 * {@code java.lang.Object} and interfaces without one), the names of the interfaces it implements, and whether it
 * comes from the Java runtime rather than from the checked code.
 */
public final class ClassMetadata {

    private final String mClassName;

    private final String mSuperName;

    private final List<String> mInterfaces;

    private final boolean mRuntimeClass;

    public ClassMetadata(final String theClassName, final String theSuperName, final String[] theInterfaces,
                         final boolean theRuntimeClass) {
        mClassName = theClassName;
        mSuperName = theSuperName;
        // A null array becomes an empty list. Otherwise the names are copied into an unmodifiable
        // list, which throws NullPointerException if any entry is null.
        mInterfaces = theInterfaces == null ? List.of() : List.copyOf(Arrays.asList(theInterfaces));
        mRuntimeClass = theRuntimeClass;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getSuperName() {
        return mSuperName;
    }

    public List<String> getInterfaces() {
        return mInterfaces;
    }

    public boolean isRuntimeClass() {
        return mRuntimeClass;
    }

    @Override
    public String toString() {
        // Returns only the class name, so log and error text show the class alone.
        return mClassName;
    }
}
