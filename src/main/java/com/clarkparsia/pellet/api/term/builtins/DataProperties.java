/*
 * Holds the top and bottom data property constants and an immutable set of both, which isBuiltIn
 * tests by equality. Properties combines this test with the object-property one.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.Property;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Title: DataProperties
 * </p>
 * <p>
 * Description: Access the OWL built-in data properties
 * </p>
 */
public class DataProperties {

	private DataProperties() {}

	/**
	 * The OWL top data property.
	 */
	public static final NamedDataProperty TOP = TermFactory.namedDataProperty("http://www.w3.org/2002/07/owl#topDataProperty");

	/**
	 * The OWL bottom data property.
	 */
	public static final NamedDataProperty BOTTOM = TermFactory.namedDataProperty("http://www.w3.org/2002/07/owl#bottomDataProperty");

	/**
	 * Declared after TOP and BOTTOM so both are already set when the set is built; the set is
	 * immutable, so getBuiltIns can hand out this one instance.
	 */
	private static final Set<NamedDataProperty> BUILT_INS = ImmutableSet.of(TOP, BOTTOM);

	public static Set<NamedDataProperty> getBuiltIns() {
		return BUILT_INS;
	}

	/**
	 * True only when p equals TOP or BOTTOM.
	 */
	public static boolean isBuiltIn(Property p) {
		return BUILT_INS.contains(p);
	}
}
