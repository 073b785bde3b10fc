/*
 * Object properties build their own inverse, restrictions, self restriction, characteristic
 * axioms, domain and range axioms, and hierarchy axioms and queries. Each of these hands this
 * property and its arguments to TermFactory unchanged. Overloads that take no qualification fill
 * in Classes.THING. getNamedProperty is the only method that computes locally: it walks down
 * through inverse wrappers to the named property underneath.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The object property term of the OWL 2 structural model.
 */
public interface ObjectProperty extends Property {

	/**
	 * The named property this property is or is the inverse of; null for a variable.
	 */
	default NamedObjectProperty getNamedProperty() {
		// A named property is its own answer. An inverse recurses on the property it wraps, so for
		// a named p, an inverse of an inverse of p returns p after two recursive steps. Any
		// nesting depth ends at a named property or at a property of some other kind.
		if (this instanceof NamedObjectProperty) {
			return (NamedObjectProperty) this;
		}
		else if (this instanceof InverseObjectProperty) {
			return ((InverseObjectProperty) this).getProperty().getNamedProperty();
		}
		// This is reached for every other object property, including ObjectPropertyVariable, which
		// is neither named nor an inverse, and also for an inverse that wraps one of those.
		// Callers must handle null.
		return null;
	}

	/**
	 * No unwrapping happens here; the receiver is passed as is, even when it is already an
	 * inverse.
	 */
	default ObjectProperty inverse() {
		return TermFactory.inverse(this);
	}

	default ObjectSome some(ClassExpression theQualification) {
		return TermFactory.some(this, theQualification);
	}

	default ObjectAll only(ClassExpression theQualification) {
		return TermFactory.all(this, theQualification);
	}

	default ObjectMin min(int theCardinality, ClassExpression theQualification) {
		return TermFactory.min(this, theCardinality, theQualification);
	}

	/**
	 * min(3) equals min(3, Classes.THING), so the restriction always carries a class
	 * qualification.
	 */
	default ObjectMin min(int theCardinality) {
		return min(theCardinality, Classes.THING);
	}

	/**
	 * This delegates to the two-argument overload with Classes.THING; exact cardinality has no
	 * such shortcut.
	 */
	default ObjectMax max(int theCardinality) {
		return max(theCardinality, Classes.THING);
	}

	default ObjectMax max(int theCardinality, ClassExpression theQualification) {
		return TermFactory.max(this, theCardinality, theQualification);
	}

	default ObjectCardinality cardinality(int theCardinality, ClassExpression theQualification) {
		return TermFactory.cardinality(this, theCardinality, theQualification);
	}

	default ObjectHasValue value(Individual theValue) {
		return TermFactory.value(this, theValue);
	}

	/**
	 * A self restriction takes no class or value, only this property.
	 */
	default ObjectSelf self() {
		return TermFactory.self(this);
	}

	default ObjectFunctional functional() {
		return TermFactory.functional(this);
	}

	default ObjectInverseFunctional inverseFunctional() {
		return TermFactory.inverseFunctional(this);
	}

	default Symmetric symmetric() {
		return TermFactory.symmetric(this);
	}

	default Asymmetric asymmetric() {
		return TermFactory.asymmetric(this);
	}

	default Transitive transitive() {
		return TermFactory.transitive(this);
	}

	default Reflexive reflexive() {
		return TermFactory.reflexive(this);
	}

	default Irreflexive irreflexive() {
		return TermFactory.irreflexive(this);
	}

	default ObjectPropertyDomain domain(ClassExpression theDomain) {
		return TermFactory.domain(this, theDomain);
	}

	default ObjectPropertyRange range(ClassExpression theRange) {
		return TermFactory.range(this, theRange);
	}

	/**
	 * The receiver is the subproperty and the argument is the superproperty; the strict and direct
	 * query forms keep the same order.
	 */
	default SubObjectPropertyOf subPropertyOf(ObjectProperty theSuper) {
		return TermFactory.subPropertyOf(this, theSuper);
	}

	default StrictSubObjectPropertyOf strictSubPropertyOf(ObjectProperty theSuper) {
		return TermFactory.strictSubPropertyOf(this, theSuper);
	}

	default DirectSubObjectPropertyOf directSubPropertyOf(ObjectProperty theSuper) {
		return TermFactory.directSubPropertyOf(this, theSuper);
	}

	/**
	 * The list passed has the receiver first, then the others in order. Note that the factory
	 * methods here are equivalentProperties and disjointProperties, while DataProperty calls the
	 * data-specific ones.
	 */
	default EquivalentObjectProperties equivalentTo(ObjectProperty... theOthers) {
		return TermFactory.equivalentProperties(Lists.asList(this, theOthers));
	}

	default DisjointObjectProperties disjointWith(ObjectProperty... theOthers) {
		return TermFactory.disjointProperties(Lists.asList(this, theOthers));
	}

	/**
	 * Unlike equivalentTo and disjointWith, this pairs exactly two properties: the receiver and
	 * theInverse, in that order.
	 */
	default InverseProperties inverseOf(ObjectProperty theInverse) {
		return TermFactory.inverseProperties(this, theInverse);
	}
}
