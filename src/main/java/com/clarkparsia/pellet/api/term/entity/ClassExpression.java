/*
 * Class expressions build conjunctions, disjunctions, class axioms and subclass queries starting
 * from themselves. Each method passes this expression and its arguments to TermFactory and returns
 * the term that TermFactory makes, without checking anything here.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The class expression term of the OWL 2 structural model.
 */
public interface ClassExpression extends Type {

	/**
	 * Lists.asList puts this expression first and the others after it in order, so a.and(b, c)
	 * passes [a, b, c]. With no others, the list holds only this expression.
	 */
	default ObjectAnd and(ClassExpression... theOthers) {
		return TermFactory.and(Lists.asList(this, theOthers));
	}

	default ObjectOr or(ClassExpression... theOthers) {
		return TermFactory.or(Lists.asList(this, theOthers));
	}

	/**
	 * The receiver is the subclass and the argument is the superclass, so a.subClassOf(b) states
	 * that a is under b.
	 */
	default SubClassOf subClassOf(ClassExpression theSuper) {
		return TermFactory.subClassOf(this, theSuper);
	}

	default StrictSubClassOf strictSubClassOf(ClassExpression theSuper) {
		return TermFactory.strictSubClassOf(this, theSuper);
	}

	default DirectSubClassOf directSubClassOf(ClassExpression theSuper) {
		return TermFactory.directSubClassOf(this, theSuper);
	}

	/**
	 * The same receiver-first list as in and(), so a.equivalentTo(b) passes [a, b].
	 */
	default EquivalentClasses equivalentTo(ClassExpression... theOthers) {
		return TermFactory.equivalentClasses(Lists.asList(this, theOthers));
	}

	default DisjointClasses disjointWith(ClassExpression... theOthers) {
		return TermFactory.disjointClasses(Lists.asList(this, theOthers));
	}
}
