/*
 * Decides whether a rule is usable by collecting every variable that appears in its body. Each
 * head atom is then checked for variables outside that set. The first head atom that fails
 * produces the explanation, and isUsable just tests for its absence.
 */
package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.function.BindAtom;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Decides which rules can be used: a rule is safe when every variable of its head is bound by its body.
 */
public final class UsableRuleFilter {

	private UsableRuleFilter() {
	}

	public static boolean isUsable(final Rule theRule) {
		return explainNotUsable(theRule) == null;
	}

	/**
	 * Why the rule cannot be used, or null when it can.
	 */
	public static String explainNotUsable(final Rule theRule) {
		final Set<Variable> aBodyVars = Sets.newHashSet();
		for (RuleAtom aAtom : theRule.getBody()) {
			aBodyVars.addAll(VariableUtils.getVars(aAtom));
			if (aAtom instanceof BindAtom) {
				// The bind atom's result variable is added on its own, so head variables produced
				// by a bind count as bound.
				aBodyVars.add(((BindAtom) aAtom).getVar());
			}
		}
		for (RuleAtom aAtom : theRule.getHead()) {
			// Only this atom's unbound variables are reported. For example, body Person(?x) with
			// head hasParent(?x, ?y) gives {?y}. An empty body leaves every head variable unbound.
			final Set<Variable> aUnbound = Sets.difference(VariableUtils.getVars(aAtom), aBodyVars);
			if (!aUnbound.isEmpty()) {
				return "Head variables " + aUnbound + " are not bound in the body of " + theRule;
			}
		}
		return null;
	}
}
