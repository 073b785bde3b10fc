package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;

import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Title: ObjectProperties
 * </p>
 * <p>
 * Description: Access the OWL built-in object properties
 * </p>
 */
public class ObjectProperties {

	/**
	 * Holds only constants and static accessors, so it is never instantiated.
	 */
	private ObjectProperties() {}

	/**
	 * Stateless, so inverseTransform always returns this one shared instance.
	 */
	private static final Function<ObjectProperty, ObjectProperty> INVERSE_TRANSFORM = new Function<ObjectProperty, ObjectProperty>() {
		@Override
		public ObjectProperty apply(ObjectProperty input) {
			return input.inverse();
		}
	};

	/**
	 * The OWL top object property.
	 */
	public static final NamedObjectProperty TOP = TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#topObjectProperty");

	/**
	 * The OWL bottom object property.
	 */
	public static final NamedObjectProperty BOTTOM = TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#bottomObjectProperty");

	/**
	 * Immutable, so callers of getBuiltIns cannot change the set.
	 */
	private static final Set<NamedObjectProperty> BUILT_INS = ImmutableSet.of(TOP, BOTTOM);

	public static Set<NamedObjectProperty> getBuiltIns() {
		return BUILT_INS;
	}

	/**
	 * True only when p equals TOP or BOTTOM.
	 */
	public static boolean isBuiltIn(Property p) {
		return BUILT_INS.contains(p);
	}

	/**
	 * Return a Function for inverting a ObjectProperty
	 * @return the inverse Function
	 */
	public static Function<ObjectProperty, ObjectProperty> inverseTransform() {
		return INVERSE_TRANSFORM;
	}
}
