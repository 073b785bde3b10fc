/*
 * Answers built-in and top questions for any Property by asking ObjectProperties first and
 * DataProperties second, so one call covers both kinds of property.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * <p>
 * Title: Properties
 * </p>
 * <p>
 * Description: Tests on the OWL built-in object and data properties
 * </p>
 */
public class Properties {

	private Properties() {}

	/**
	 * Whether the property is one of the OWL top or bottom object or data properties.
	 */
	public static boolean isBuiltIn(Property p) {
		return ObjectProperties.isBuiltIn(p) || DataProperties.isBuiltIn(p);
	}

	/**
	 * Whether the property is the top object or the top data property.
	 */
	public static boolean isTop(Property p) {
		// Bottom properties count as built in but not as top.
		return ObjectProperties.TOP.equals(p) || DataProperties.TOP.equals(p);
	}
}
