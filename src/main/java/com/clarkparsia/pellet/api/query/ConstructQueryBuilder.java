/*
 * Builds construct queries whose template is a set of axioms, with overloads for a set, a single
 * axiom and varargs that all end in the set form.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.ConstructQueryImpl;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

class ConstructQueryBuilder extends QueryBuilder<ConstructQuery> {

	private ConstructQueryBuilder() {
		super(new ConstructQueryImpl());
	}

	static ConstructQueryBuilder createConstruct(final Set<Axiom> template) {
		ConstructQueryBuilder builder = new ConstructQueryBuilder();
		// query is the field inherited from QueryBuilder and holds the ConstructQueryImpl made by
		// the constructor.
		builder.query.setConstructTemplate(template);
		return builder;
	}

	static ConstructQueryBuilder createConstruct(final Axiom template) {
		return createConstruct(ImmutableSet.of(template));
	}

	/**
	 * ImmutableSet.copyOf collapses duplicate axioms, so the template a, a, b keeps two axioms.
	 */
	static ConstructQueryBuilder createConstruct(final Axiom... template) {
		return createConstruct(ImmutableSet.copyOf(template));
	}
}
