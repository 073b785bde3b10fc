package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.term.rule.Rule;
import com.drasator.stark.query.MalformedQuery;

/**
 * Parses the text of a user-defined rule (stored in the database with its syntax) to a rule of the reasoner.
 */
interface RuleSyntaxParser {

	/**
	 * @return the rule, or null when the text holds no rule
	 * @throws MalformedQuery if the text is not a rule of this syntax
	 */
	Rule parseRule(final String theRule) throws MalformedQuery;
}
