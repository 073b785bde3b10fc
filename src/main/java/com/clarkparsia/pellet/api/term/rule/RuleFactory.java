/*
 * Builds rules: each head overload wraps the given head atoms in a RuleBuilder, and a later body
 * call on that builder completes the Rule. convert turns a construct query into a rule. Its
 * construct template becomes the head, and its body is flattened through nested conjunctions into
 * one set of body atoms. Negation, disjunction and named-graph patterns are rejected with
 * UnsupportedOperationException.
 */
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNamedGraph;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public class RuleFactory {
	/**
	 * Only static factory methods are offered, so instances are never created.
	 */
	private RuleFactory(){}

	public static RuleBuilder head() {
		// Starts a rule with an empty head.
		return new RuleBuilder(ImmutableSet.<RuleAtom> of());
	}

	public static RuleBuilder head(RuleAtom headAtom) {
		return new RuleBuilder(ImmutableSet.of(headAtom));
	}

	public static RuleBuilder head(RuleAtom ... headAtoms) {
		// ImmutableSet.copyOf drops duplicate atoms, keeping first-seen order, and throws on a
		// null element.
		return new RuleBuilder(ImmutableSet.copyOf(headAtoms));
	}

	public static RuleBuilder head(Collection<? extends RuleAtom> headAtoms) {
		return new RuleBuilder(ImmutableSet.copyOf(headAtoms));
	}

	public static RuleBuilder head(TermSet<? extends RuleAtom> headAtoms) {
		// The given term set is handed to the builder as it is.
		return new RuleBuilder(headAtoms);
	}

	public static Rule convert(ConstructQuery query) {
        QueryAtom aBody = query.getBody();
        // Casting through the raw Set type views the template's elements as head atoms; the set
        // itself is used directly.
        Set<RuleAtom> aHeadAtoms = (Set<RuleAtom>) (Set) query.getConstructTemplate();
        Set<RuleAtom> aBodyAtoms = Sets.newHashSet();

        collectRuleAtoms(aBody, aBodyAtoms);

        return RuleFactory.head(aHeadAtoms).body(aBodyAtoms);
	}

    /**
     * Recurses through conjunctions, so And(a, And(b, c)) adds a, b and c; repeated atoms collapse
     * in the hash set.
     */
    private static void collectRuleAtoms(final QueryAtom theAtom, final Set<RuleAtom> theRuleAtoms) {
        theAtom.accept(new BaseTermVisitorVoid() {
            @Override
            protected void defaultVisit(Term t) {
                // Every term that is not a conjunction, negation, disjunction or named graph is
                // cast to RuleAtom, so any other kind of term fails with ClassCastException.
                theRuleAtoms.add((RuleAtom) t);
            }

            @Override
            public void visit(QueryAnd query) {
                for (QueryAtom aArg : query.getArgs()) {
                    collectRuleAtoms(aArg, theRuleAtoms);
                }
            }

            @Override
            public void visit(QueryNamedGraph q) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void visit(QueryNot q) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void visit(QueryOr q) {
                throw new UnsupportedOperationException();
            }
        });
    }
}
