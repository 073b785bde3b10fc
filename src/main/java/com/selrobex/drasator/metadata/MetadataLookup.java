/*
 * A typed lookup of property values, with a boolean shortcut built on get.
 */
package com.selrobex.drasator.metadata;

/**
 * Where the values of {@link MetaProperty properties} are looked up.
 */
public interface MetadataLookup {

	/**
	 * @param theProperty the property
	 * @param <V>         the type of the value
	 * @return the value of the property, or its default value when it is not set
	 */
	<V> V get(MetaProperty<V> theProperty);

	/**
	 * @param theProperty a boolean property
	 * @return whether the property is true
	 */
	default boolean is(final MetaProperty<Boolean> theProperty) {
		// A null value counts as false, like FALSE, so only an explicit true returns true.
		return Boolean.TRUE.equals(get(theProperty));
	}
}
