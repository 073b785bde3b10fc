package com.clarkparsia.pellet.tableau.rule;

import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.rules.UsableRuleFilter;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.util.collections.MultimapUtils;
import com.selrobex.common.base.Options;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Stores usable rules in normalized form together with their explanations.
 * Rules that are not usable are kept aside and reported by {@link #prepare()}.
 */
public class DefaultRuleBox implements RuleBox {
	private static final Logger		LOGGER		= LoggerFactory.getLogger(DefaultRuleBox.class);

	private final TableauKB			kb;

	// All normalized rules: <<Rule>, <Explanation>
	private final Map<Rule, Set<Axiom>>	rules;

	// All rules which were excluded from processing
	private final Set<Rule>			unusableRules;

	// Added usable rules mapped to their normalized form
	private final Map<Rule, Rule>		normalizedRules;

	public DefaultRuleBox(final TableauKB theKB) {
		kb = theKB;
		rules = Maps.newHashMap();
		unusableRules = Sets.newHashSet();
		normalizedRules = Maps.newHashMap();
	}

	/**
	 * @see com.clarkparsia.pellet.tableau.rule.RuleBox#add(Rule)
	 */
	@Override
	public boolean add(final Rule rule) {
		// The rule serves as its own explanation when none is given.
		return add(rule, ImmutableSet.<Axiom> of(rule));
	}

	@Override
	public boolean add(final Rule rule, final Set<Axiom> explanation) {
		// A rule already stored in this form or in its normalized form returns false. A new rule
		// returns true even when normalization rejects it into the unusable set.
		if (rules.containsKey(rule)) {
			return false;
		}

		final Rule norm = normalize(rule);

		if (norm != null) {
			normalizedRules.put(rule, norm);
			if (rules.containsKey(norm)) {
				return false;
			}
			rules.put(norm, explanation);
		}

		return true;
	}

	@Override
	public Set<Axiom> getAxiomExplanation(final Rule axiom) {
		// Returns null for any rule that was not added as a usable rule, including unusable ones.
		final Rule norm = normalizedRules.get(axiom);
		return rules.get(norm != null ? norm : axiom);
	}

	@Override
	public Set<Set<Axiom>> getAxiomExplanations(final Rule axiom) {
		final Set<Axiom> explanation = getAxiomExplanation(axiom);
		return explanation == null ? ImmutableSet.<Set<Axiom>> of() : ImmutableSet.of(explanation);
	}

	@Override
	public Collection<Rule> getAxioms() {
		// This is a live view of the normalized rules and never includes unusable ones.
		return rules.keySet();
	}

	@Override
	public TableauKB getKB() {
		return kb;
	}

	@Override
	public void prepare() {
		// Only logs. The unusable rules stay in the set, so every call reports them again.
		for (final Rule rule : unusableRules) {
			final String notUsable = UsableRuleFilter.explainNotUsable(rule);
			LOGGER.warn("Ignoring rule: " + notUsable + "\n" + new SPARQLSerializer(Options.empty()).serialize(rule));
		}
	}

	@Override
	public boolean remove(final Rule rule) {
		// The unusable set is checked only when the rule is not among the stored rules.
		final Rule norm = normalizedRules.remove(rule);
		return (rules.remove(norm != null ? norm : rule) != null) || unusableRules.remove(rule);
	}

	/**
	 * Normalizes the types of the rule's atoms and drops body type atoms that are
	 * already implied by property domains or ranges. Returns null for unusable rules.
	 */
	private Rule normalize(final Rule rule) {
		// 1. Check if the rule is usable. If it is not, ignore it.
		if (!UsableRuleFilter.isUsable(rule)) {
			// Kept so that prepare() can report the rule and remove() can drop it.
			unusableRules.add(rule);

			return null;
		}

		// 2. Normalize the types of the atoms
		final Set<RuleAtom> head = new LinkedHashSet<>();
		// Insertion order keeps atoms in rule order and drops duplicate atoms.
		final Set<RuleAtom> body = new LinkedHashSet<>();

		for (RuleAtom atom : rule.getHead()) {
			if (atom instanceof TypeAssertion) {
				final TypeAssertion typeAssertion = (TypeAssertion) atom;
				final Individual ind = typeAssertion.getIndividual();
				final ClassExpression type = typeAssertion.getType();

				final ClassExpression norm = Types.normalize(type);
				// The atom is rebuilt only when normalization returned a different object.
				if (type != norm) {
					atom = ind.type(norm);
				}
			}
			head.add(atom);
		}

		// Maps each body variable to the types its property atoms already force on it. Constants
		// never get entries.
		final Map<Individual, Set<Type>> types = Maps.newHashMap();

		// Collect the types of variables implied by property domains and ranges
		for (final RuleAtom atom : rule.getBody()) {
			if (atom instanceof ObjectPropertyAssertion) {
				final ObjectPropertyAssertion propAtom = (ObjectPropertyAssertion) atom;
				final ObjectProperty prop = propAtom.getProperty();

				final Individual subj = propAtom.getSubject();
				if (subj.isVariable()) {
					final Set<ClassExpression> domains = kb.getRBox().getRole(prop).getDomains();
					if (domains != null) {
						MultimapUtils.addAll(types, subj, domains);
					}
				}

				final Individual obj = propAtom.getObject();
				if (obj.isVariable()) {
					final Set<Type> domains = kb.getRBox().getRole(prop).getRanges();
					if (domains != null) {
						MultimapUtils.addAll(types, obj, domains);
					}
				}
			}
		}

		for (RuleAtom atom : rule.getBody()) {
			if (atom instanceof TypeAssertion) {
				final TypeAssertion typeAssertion = (TypeAssertion) atom;
				final Individual ind = typeAssertion.getIndividual();
				final ClassExpression type = typeAssertion.getType();

				final ClassExpression norm = Types.normalize(type);
				// Skip types already implied by a domain or range
				if (MultimapUtils.contains(types, ind, norm)) {
					continue;
				}

				if (type != norm) {
					atom = ind.type(norm);
				}
			}
			body.add(atom);
		}

		return TermFactory.rule(head, body);
	}
}
