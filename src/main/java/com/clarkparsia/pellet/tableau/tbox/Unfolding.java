/*
 * Pairs an unfolded class expression with the axioms that explain it and an optional guard
 * condition. Each of the two factory methods creates one variant: the unconditional one reports
 * THING as its condition, and the conditional one stores its own condition. Equality and hash code
 * read all three values through the getters, not the fields. As a result, a conditional unfolding
 * whose condition equals THING is equal to an unconditional one with the same result and
 * explanation, and both have the same hash.
 */
package com.clarkparsia.pellet.tableau.tbox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;

import java.util.Set;

public abstract class Unfolding {
	public abstract ClassExpression getCondition();

	public abstract Set<Axiom> getExplanation();

	public abstract ClassExpression getResult();

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Unfolding)) {
			return false;
		}

		final Unfolding other = (Unfolding) obj;

		return getCondition().equals(other.getCondition()) &&
				getExplanation().equals(other.getExplanation()) &&
				getResult().equals(other.getResult());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hashCode = 1;
		// The order is condition, explanation, result, the same order equals uses, so objects that
		// compare equal get the same hash.
		hashCode = prime * hashCode + getCondition().hashCode();
		hashCode = prime * hashCode + getExplanation().hashCode();
		hashCode = prime * hashCode + getResult().hashCode();
		return hashCode;
	}

	public static Unfolding create(final ClassExpression result, final Set<Axiom> explanation) {
		return new Unconditional(result, explanation);
	}

	public static Unfolding create(final ClassExpression result, final ClassExpression condition, final Set<Axiom> explanation) {
		return new Conditional(result, condition, explanation);
	}

	/**
	 * Holds the result and explanation that the conditional variant reuses.
	 */
	private static class Unconditional extends Unfolding {
		private final ClassExpression result;
		private final Set<Axiom> explanation;

		private Unconditional(final ClassExpression result, final Set<Axiom> explanation) {
			this.result = result;
			this.explanation = explanation;
		}

		@Override
		public ClassExpression getCondition() {
			return Classes.THING;
		}

		@Override
		public Set<Axiom> getExplanation() {
			return explanation;
		}

		@Override
		public ClassExpression getResult() {
			return result;
		}

		@Override
		public String toString() {
			return result.toString();
		}
	}

	/**
	 * Overrides only the condition and the string form, so result and explanation behave as in the
	 * unconditional variant.
	 */
	private static class Conditional extends Unconditional {
		private final ClassExpression condition;

		private Conditional(final ClassExpression result, final ClassExpression condition, final Set<Axiom> explanation) {
			super(result, explanation);
			this.condition = condition;
		}

		@Override
		public ClassExpression getCondition() {
			return condition;
		}

		@Override
		public String toString() {
			// For condition C and result D, this prints "C ? D".
			return condition + " ? " + getResult();
		}
	}
}
