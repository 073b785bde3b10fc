/*
 * Static entry points for building queries. Select, describe and construct return a QueryBuilder
 * to be finished by the caller. Ask returns a finished AskQuery with its body already set.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.AskQueryImpl;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class QueryFactory {

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private QueryFactory() {
	}

	/**
	 * The variables decide which columns a result will have; the declared IllegalArgumentException
	 * comes from SelectQueryBuilder.
	 */
	public static QueryBuilder<SelectQuery> select(final Variable... selectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelect(selectVars);
	}

	public static QueryBuilder<SelectQuery> select(final Iterable<Variable> selectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelect(selectVars);
	}

	public static QueryBuilder<SelectQuery> selectDistinct(final Variable... selectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelectDistinct(selectVars);
	}

	public static QueryBuilder<SelectQuery> selectDistinct(final Iterable<Variable> selectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelectDistinct(selectVars);
	}

	/**
	 * Selects every variable, with no list to give.
	 */
	public static QueryBuilder<SelectQuery> selectAll() {
		return SelectQueryBuilder.createSelectAll();
	}

	public static QueryBuilder<SelectQuery> selectDistinctAll() {
		return SelectQueryBuilder.createSelectDistinctAll();
	}

	public static QueryBuilder<DescribeQuery> describe(final Entity... selectEntities) {
		return DescribeQueryBuilder.createDescribe(selectEntities);
	}

	public static QueryBuilder<DescribeQuery> describeAll() {
		return DescribeQueryBuilder.createDescribeAll();
	}

	/**
	 * Builds the query directly, with no builder step, and uses the atom as the whole body.
	 */
	public static AskQuery ask(final QueryAtom atom) {
		AskQuery query = new AskQueryImpl();
		query.setBody(atom);
		return query;
	}

	/**
	 * Several atoms are joined into one conjunctive atom by TermFactory.queryAnd before being used
	 * as the body.
	 */
	public static AskQuery ask(final QueryAtom... atoms) {
		return ask(TermFactory.queryAnd(atoms));
	}

	/**
	 * ImmutableSet.of rejects a null template with NullPointerException.
	 */
	public static QueryBuilder<ConstructQuery> construct(final Axiom template) {
		return ConstructQueryBuilder.createConstruct(ImmutableSet.of(template));
	}

	/**
	 * Duplicate axioms in the varargs collapse into one template entry.
	 */
	public static QueryBuilder<ConstructQuery> construct(final Axiom... template) {
		return ConstructQueryBuilder.createConstruct(ImmutableSet.copyOf(template));
	}

	public static QueryBuilder<ConstructQuery> construct(final Set<Axiom> template) {
		return ConstructQueryBuilder.createConstruct(template);
	}
}
