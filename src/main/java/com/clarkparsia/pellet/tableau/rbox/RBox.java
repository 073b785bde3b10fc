/*
 * Sets out how property axioms are stored and exposed as roles. Callers add or remove axioms, then
 * call prepare and then propagateDomainRange, before reading roles or hierarchies. Declared
 * properties are tracked apart from roles, and getRole may create a role for a property that is
 * not declared.
 */
package com.clarkparsia.pellet.tableau.rbox;

import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.hierarchy.Hierarchy;

import java.util.Collection;
import java.util.Set;

/**
 * The property axioms of a tableau knowledge base, as roles with their hierarchy and characteristics.
 */
public interface RBox {

	/**
	 * Declares the property; true if it was not declared before.
	 */
	boolean declare(NamedProperty theProperty);

	boolean isDeclared(Property theProperty);

	/**
	 * Changes only the stored axioms; the roles reflect the change after the next prepare.
	 */
	boolean add(PropertyAxiom theAxiom);

	boolean remove(PropertyAxiom theAxiom);

	Collection<PropertyAxiom> getAxioms();

	/**
	 * Computes the role hierarchy and characteristics after axioms were added or removed.
	 */
	void prepare();

	/**
	 * Gives each role the domains and ranges of its super roles, and each inverse role the ranges and domains of
	 * its role.
	 */
	void propagateDomainRange();

	Collection<Role> getRoles();

	/**
	 * The role of the property (or inverse property), made when there is none yet.
	 */
	Role getRole(Property theProperty);

	/**
	 * The role of a declared property, or null.
	 */
	Role getDefinedRole(Property theProperty);

	Set<NamedObjectProperty> getObjectProperties();

	Set<NamedDataProperty> getDataProperties();

	Set<NamedAnnotationProperty> getAnnotationProperties();

	Hierarchy<NamedObjectProperty> getObjectHierarchy();

	Hierarchy<NamedDataProperty> getDataHierarchy();
}
