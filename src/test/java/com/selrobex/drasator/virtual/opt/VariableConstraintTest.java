package com.selrobex.drasator.virtual.opt;

import static com.selrobex.drasator.virtual.opt.VariableConstraint.TermMapVariableConstraint.createFromTemplateString;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Reduction of conjunctions and disjunctions of variable constraints.
 */
public class VariableConstraintTest {

	/**
	 * A union whose branches each bind the variable to conflicting templates binds nothing.
	 */
	@Test
	public void disjunctionOfConflictsIsUnsatisfiable() {
		VariableConstraint aBranch1 = VariableConstraint.and(createFromTemplateString("http://a/{}"), createFromTemplateString("http://b/{}"));
		VariableConstraint aBranch2 = VariableConstraint.and(createFromTemplateString("http://a/{}"), createFromTemplateString("http://c/{}"));
		assertFalse(VariableConstraint.or(aBranch1, aBranch2).satisfiable());
	}

	/**
	 * A conjunction whose members all reduce to unconstrained constrains nothing.
	 */
	@Test
	public void conjunctionOfUnconstrainedIsSatisfiable() {
		VariableConstraint aOr = new VariableConstraint.OrVariableConstraint(Set.of(VariableConstraint.Unconstrained.UNCONSTRAINED,
		                                                                           createFromTemplateString("http://a/{}")));
		assertTrue(VariableConstraint.and(VariableConstraint.Unconstrained.UNCONSTRAINED, aOr).satisfiable());
	}
}
