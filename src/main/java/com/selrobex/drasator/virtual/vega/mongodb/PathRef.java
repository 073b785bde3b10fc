/*
 * Represents a MongoDB document path as a Calcite input reference whose index is always 0, so its
 * identity lies in the path. Equality, hashing and ordering compare only the list of PathElements
 * and ignore the type.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.virtual.vega.json.PathElement;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Ordering;

/**
 * A specialized {@link RexInputRef} that points to a MongoDB document element
 *
 */
public class PathRef extends RexInputRef implements Comparable<PathRef> {
    private final ImmutableList<PathElement> mPath;

    public PathRef(ImmutableList<PathElement> thePath, RelDataType theType) {
        super(0, theType);
        mPath = thePath;
    }

    public ImmutableList<PathElement> getPath() {
        return mPath;
    }

    public String getPathString() {
        return getPathString(mPath);
    }

    public static String getPathString(ImmutableList<PathElement> path) {
        // Elements with a null name are skipped when joining, so [a, unnamed, b] prints as a.b and
        // toString gives $a.b.
        return path.stream().map(PathElement::getName).filter(Objects::nonNull).collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        return String.format("$%s", getPathString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PathRef) {
            return this.compareTo((PathRef) obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public int compareTo(PathRef o) {
        // Paths are compared element by element in PathElement's natural order, and a prefix sorts
        // before its extension, e.g. [a] before [a, b].
        return Ordering.<PathElement>natural().lexicographical().compare(getPath(), o.getPath());
    }
}
