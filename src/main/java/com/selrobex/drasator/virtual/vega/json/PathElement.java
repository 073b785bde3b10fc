/*
 * Defines the typed steps of a JSON path and the equality rules that PathBindingSpec relies on
 * when it uses them as map keys. A plain element matches by type and field name. NullPathElement
 * stands for a member whose name is not fixed and carries only a display name. Within one type,
 * '*' matches any null element and a bare '?' matches any '?'-prefixed name. The factory methods
 * choose between the two kinds from the given name.
 */
package com.selrobex.drasator.virtual.vega.json;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Represents indices into JSON objects.  All {@link PathElement}s have a type
 * to support sequences of {@link PathElement}s representing JSON paths.
 */
public class PathElement implements Comparable<PathElement> {
    public static ImmutableList<PathElement> EMPTY_PATH = ImmutableList.of();

    public static final PathElement _ID = PathElement.ofField("_id");
    /**
     * Because '*' matches any display name, KEY equals every Key-typed NullPathElement.
     */
    public static final PathElement KEY = newKeyElement(NullPathElement.ANY_NAME);
	private final Type type;
	private final String name;

	public PathElement(Type theType, @Nonnull String theName) {
		type = theType;
		name = theName;
	}

	/**
	 * Leaves name null; only NullPathElement uses this constructor, which is why getName() == null
	 * identifies a null element.
	 */
	private PathElement(Type theType) {
		type = theType;
		name = null;
	}

	static PathElement newKeyElement(String theDisplayName) {
		return new NullPathElement(Type.Key, theDisplayName);
	}

	/**
	 * A null name gives a '*' wildcard, a '?'-prefixed name gives a parameterized null element,
	 * and anything else gives a named field. For example, an Object element from '?x' equals one
	 * from '?' but not one from '?y'.
	 */
	static PathElement newPathElement(Type theType, String theName) {
		if (theName == null) {
			return NullPathElement.newNullPathElement(theType);
		} else if (theName.startsWith("?")) {
            return NullPathElement.newNullPathElement(theType, theName);
        } else {
			return new PathElement(theType, theName);
		}
	}

	/**
	 * The value name decides as in the two-argument form; the key name becomes the display name
	 * only when the value name is null.
	 */
	static PathElement newPathElement(Type theType, String theKeyName, String theValueName) {
		if (theValueName == null) {
			return NullPathElement.newNullPathElement(theType, theKeyName);
		} else if (theValueName.startsWith("?")) {
			return NullPathElement.newNullPathElement(theType, theValueName);
		} else {
			return new PathElement(theType, theValueName);
		}
	}

	@Override
	public String toString() {
		return type.toString() + "(" + name + ")";
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PathElement) {
			PathElement other = (PathElement) obj;
			// A NullPathElement's name is null, so it equals only elements whose name is also
			// null.
			return type == other.type && Objects.equals(name, other.getName());
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(@Nonnull PathElement o) {
		// Orders by Type declaration order (Literal, Object, Array, Key), then by name with nulls
		// first. All NullPathElements of one type compare as 0, even ones that equals tells apart.
		return Comparator.comparing(PathElement::getType)
				.thenComparing(PathElement::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
				.compare(this, o);
	}

	public static PathElement ofField(String fieldName) {
		return new PathElement(Type.Literal, fieldName);
	}

	public enum Type {
		/** Scalar valued JSON fields */
		Literal,
		/** Object- or array- valued JSON fields */
		Object, Array,
		/** Dynamic key-valued JSON fields */
		Key;
	}

	/**
	 * A JSON object member with a null-valued key.  Field name can be '?' for
	 * wildcard queries, '*' for any key or anything starting with '?' for
	 * parameterized queries.
	 */
	public static class NullPathElement extends PathElement {
		/**
		 * ARRAY_ROOT and ARRAY_ELEMENT_OBJECT key the wrapper levels that PathBindingSpec.treeOf
		 * puts above its tree.
		 */
		public static final PathElement ARRAY_ROOT = newNullPathElement(Type.Array, "");
		public static final PathElement ARRAY_ELEMENT_OBJECT = newNullPathElement(Type.Object, "[]");
		public static final PathElement ARRAY_ELEMENT_LITERAL = newNullPathElement(Type.Literal, "[]");
		public static final String ANY_NAME = "*";

		private final String displayName;

		public NullPathElement(Type theType, String theDisplayName) {
			super(theType);
			this.displayName = theDisplayName;
		}

		private static NullPathElement newNullPathElement(Type theType) {
			return newNullPathElement(theType, NullPathElement.ANY_NAME);
		}

		private static NullPathElement newNullPathElement(Type theType, String theDisplayName) {
			return new NullPathElement(theType, theDisplayName);
		}

		@Override
		public int hashCode() {
			// The hash is constant because equality crosses display names, and equal objects need
			// equal hashes; every null element lands in the same bucket.
			return -1;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof NullPathElement) {
				NullPathElement other = (NullPathElement) obj;
				// Examples within one type: '?' and '?x' are equal, '?x' and '?y' are not, and '*'
				// and '[]' are equal. Elements of different types never match.
				return super.type == other.getType()
						&& (Objects.equals(displayName, other.displayName)
						|| (displayName.equals("?") && other.displayName.startsWith("?"))
						|| (displayName.startsWith("?") && other.displayName.equals("?"))
						|| ANY_NAME.equals(displayName)
						|| ANY_NAME.equals(other.displayName)
				);
			}

			return false;
		}

		@Override
		public String toString() {
			// Shows the display name because name is always null for this class.
			return super.type.toString() + "(" + displayName + ")";
		}
	}
}
