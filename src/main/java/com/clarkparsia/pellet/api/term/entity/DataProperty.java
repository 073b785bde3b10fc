/*
 * Data properties build their own restrictions, characteristic axioms, domain and range axioms,
 * and hierarchy axioms and queries. Every method hands this property and its arguments to
 * TermFactory unchanged and returns what TermFactory builds. Overloads that take no qualification
 * fill in Datatypes.LITERAL, so callers can write p.min(1) instead of naming the datatype.
 * Cardinalities are passed through as given and are not range-checked here.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The data property term of the OWL 2 structural model.
 */
public interface DataProperty extends Property {

	default DataSome some(Datatype theQualification) {
		return TermFactory.some(this, theQualification);
	}

	default DataAll only(Datatype theQualification) {
		return TermFactory.all(this, theQualification);
	}

	default DataMin min(int theCardinality, Datatype theQualification) {
		return TermFactory.min(this, theCardinality, theQualification);
	}

	/**
	 * min(2) yields the same call as min(2, Datatypes.LITERAL), so the built term always carries a
	 * qualification even when the caller gives none.
	 */
	default DataMin min(int theCardinality) {
		return min(theCardinality, Datatypes.LITERAL);
	}

	/**
	 * This delegates to the two-argument overload with Datatypes.LITERAL, for example max(1) is
	 * max(1, Datatypes.LITERAL). Exact cardinality has no overload of this kind.
	 */
	default DataMax max(int theCardinality) {
		return max(theCardinality, Datatypes.LITERAL);
	}

	default DataMax max(int theCardinality, Datatype theQualification) {
		return TermFactory.max(this, theCardinality, theQualification);
	}

	default DataCardinality cardinality(int theCardinality, Datatype theQualification) {
		return TermFactory.cardinality(this, theCardinality, theQualification);
	}

	/**
	 * The value must be a LiteralValue, which matches DataHasValue.getValue, so a literal variable
	 * can also be passed.
	 */
	default DataHasValue value(LiteralValue theValue) {
		return TermFactory.value(this, theValue);
	}

	default DataFunctional functional() {
		return TermFactory.functional(this);
	}

	default DataInverseFunctional inverseFunctional() {
		return TermFactory.inverseFunctional(this);
	}

	/**
	 * The domain is a class expression, because subjects are individuals, while range below takes
	 * a datatype, because values are literals.
	 */
	default DataPropertyDomain domain(ClassExpression theDomain) {
		return TermFactory.domain(this, theDomain);
	}

	default DataPropertyRange range(Datatype theRange) {
		return TermFactory.range(this, theRange);
	}

	/**
	 * The receiver is the subproperty and the argument is the superproperty; the strict and direct
	 * query forms below keep the same order.
	 */
	default SubDataPropertyOf subPropertyOf(DataProperty theSuper) {
		return TermFactory.subPropertyOf(this, theSuper);
	}

	default StrictSubDataPropertyOf strictSubPropertyOf(DataProperty theSuper) {
		return TermFactory.strictSubPropertyOf(this, theSuper);
	}

	default DirectSubDataPropertyOf directSubPropertyOf(DataProperty theSuper) {
		return TermFactory.directSubPropertyOf(this, theSuper);
	}

	/**
	 * The list passed has this property first, then the others in order; with no others it holds
	 * one element.
	 */
	default EquivalentDataProperties equivalentTo(DataProperty... theOthers) {
		return TermFactory.equivalentDataProperties(Lists.asList(this, theOthers));
	}

	default DisjointDataProperties disjointWith(DataProperty... theOthers) {
		return TermFactory.disjointDataProperties(Lists.asList(this, theOthers));
	}
}
