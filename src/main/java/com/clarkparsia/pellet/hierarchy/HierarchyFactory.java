/*
 * Creates fresh hierarchies, one per kind of entity, each seeded with the built-in top and bottom
 * of that kind. Every call returns a new, independent HierarchyImpl that callers may fill freely.
 */
package com.clarkparsia.pellet.hierarchy;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.hierarchy.impl.HierarchyImpl;

/**
 * Creates empty hierarchies with the built-in top and bottom elements.
 */
public final class HierarchyFactory {

	private HierarchyFactory() {
	}

	/**
	 * owl:Thing above owl:Nothing.
	 */
	public static Hierarchy<NamedClass> createClassHierachy() {
		// A new instance on each call, so the knowledge base can fill one per classification
		// without affecting earlier results.
		return new HierarchyImpl<NamedClass>(Classes.THING, Classes.NOTHING);
	}

	public static Hierarchy<NamedObjectProperty> createObjectPropertyHierachy() {
		// Seeded with the top and bottom object properties.
		return new HierarchyImpl<NamedObjectProperty>(ObjectProperties.TOP, ObjectProperties.BOTTOM);
	}

	public static Hierarchy<NamedDataProperty> createDataPropertyHierachy() {
		// Seeded with the top and bottom data properties.
		return new HierarchyImpl<NamedDataProperty>(DataProperties.TOP, DataProperties.BOTTOM);
	}

	/**
	 * rdfs:Literal above an empty datatype.
	 */
	public static Hierarchy<NamedDatatype> createDatatypeHierachy() {
		// The bottom datatype is obtained through Datatypes.get.
		return new HierarchyImpl<NamedDatatype>(Datatypes.LITERAL, Datatypes.get("http://www.w3.org/2002/07/owl#Nothing"));
	}
}
