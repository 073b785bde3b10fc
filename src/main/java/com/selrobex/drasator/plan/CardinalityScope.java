/*
 * Groups a set of plan nodes with a multiplier applied to their cardinality estimate. Scopes are
 * created through the constructors or the Builder. combine merges two scopes into one whose node
 * set is the union of both and whose coefficient is the product of both.
 */
package com.selrobex.drasator.plan;

import java.util.Set;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public final class CardinalityScope extends AlgebraicBaseVisitor.Scope {

	/**
	 * The coefficient to scale the cardinality estimate of the current node set
	 */
	double mCardinalityCoefficient;

	CardinalityScope(Set<PlanNode> theNodes) {
		this(theNodes, 1.0);
	}

	CardinalityScope(Set<PlanNode> theNodes, double theCardinalityCoefficient) {
		super(theNodes);
		mCardinalityCoefficient = theCardinalityCoefficient;
	}

	static Builder builder() {
		return new Builder();
	}

	public double getCardinalityCoefficient() {
		return mCardinalityCoefficient;
	}

	public Iterable<PlanNode> nodes() {
		return mNodes;
	}

	@Override
	public String toString() {
		return Joiner.on(',').join(mNodes);
	}

	/**
	 * Duplicate nodes collapse in the set, and coefficients multiply: 0.5 and 0.2 give 0.1, while
	 * a default scope's 1.0 leaves the other coefficient unchanged.
	 */
	static CardinalityScope combine(CardinalityScope theFirst, CardinalityScope theSecond) {
		return CardinalityScope.builder()
		                       .nodes(ImmutableSet.<PlanNode>builder()
		                                          .addAll(theFirst.mNodes)
		                                          .addAll(theSecond.mNodes)
		                                          .build())
		                       .coefficient(theFirst.getCardinalityCoefficient() * theSecond.getCardinalityCoefficient())
		                       .build();
	}

	static final class Builder {

		private double mCardinalityCoefficient = 1.0;

		/**
		 * If nothing is set, build yields a scope over no nodes with a coefficient of 1.0.
		 */
		private Set<PlanNode> mNodes = Sets.newHashSet();

		Builder nodes(Set<PlanNode> theNodes) {
			mNodes = theNodes;
			return this;
		}

		Builder coefficient(double theCoefficient) {
			mCardinalityCoefficient = theCoefficient;
			return this;
		}

		CardinalityScope build() {
			return new CardinalityScope(mNodes, mCardinalityCoefficient);
		}
	}
}
