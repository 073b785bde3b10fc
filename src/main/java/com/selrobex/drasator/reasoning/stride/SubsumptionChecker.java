/*
 * Decides whether one rule body is subsumed by another by searching for a substitution that maps
 * every subsumer scan onto some subsumed scan. isSubsumedBy flattens scope nodes into node lists.
 * The recursive checkSubsumption then walks the subsumer list depth-first, asking TermUnifier to
 * extend the current substitution at each step, and backtracks through the shared ListIterator
 * when a branch fails. A match counts only if every distinguished variable occurring in the
 * subsumed nodes ends up bound.
 */
package com.selrobex.drasator.reasoning.stride;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntSet;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.function.IntPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Checks for subsumption between rules.
 */
public class SubsumptionChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubsumptionChecker.class);

    private final IntPredicate isDistinguishedVar;
    private final TermUnifier unifier;

    public SubsumptionChecker(IntPredicate isDistinguishedVar) {
        this.isDistinguishedVar = isDistinguishedVar;
        this.unifier = new TermUnifier(isDistinguishedVar);
    }

    /**
     * Returns true when a substitution is found; with debug logging on, both rules are rendered
     * and the search is run once more.
     */
    public boolean isSubsumedBy(PlanNode subsumed, PlanNode subsumer) {
        Substitution substitution = checkSubsumption(toList(subsumer), toCollection(subsumed));
        boolean isSubsumed = substitution != Substitution.NULL;

        if (isSubsumed && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Subsumed:\n {}", RuleRenderer.render(subsumed));
            LOGGER.debug("Subsumer:\n {}", RuleRenderer.render(subsumer));
            checkSubsumption(toList(subsumer), toCollection(subsumed));
        }

        return isSubsumed;
    }

    /**
     * Check if there is a substitution which "subsumes" the set
     * of entailed rules under the set of known rules.
     */
    public Substitution checkSubsumption(List<PlanNode> subsumer, Iterable<PlanNode> subsumed) {
        // Gathers the distinguished variables of all subsumed nodes; the base case requires each
        // of them to be bound.
        IntSet distinguishedVars = new IntHashSet();
        for (PlanNode node : subsumed) {
            node.getAllVars().stream().filter(isDistinguishedVar::test).forEach(distinguishedVars::add);
        }
        return checkSubsumption(subsumer.listIterator(), subsumed, distinguishedVars, Substitution.EMPTY);
    }

    private List<PlanNode> toList(PlanNode node) {
        return node instanceof ScopeNode ? Lists.newArrayList(((ScopeNode) node).getAllNodes())
                                         : Collections.singletonList(node);
    }

    private Collection<PlanNode> toCollection(PlanNode node) {
        return node instanceof ScopeNode ? ((ScopeNode) node).getAllNodes()
                                         : Collections.singletonList(node);
    }

    private Substitution checkSubsumption(ListIterator<PlanNode> subsumer,
                                          Iterable<PlanNode> subsumed,
                                          IntSet distinguishedVars,
                                          Substitution substitution) {
        // Every subsumer node has been matched, so only the distinguished-variable check remains.
        if (!subsumer.hasNext()) {
            final boolean allDistinguishedVarsSubstituted = Iterables.all(distinguishedVars, cursor -> substitution.contains(cursor.value));
            if (!allDistinguishedVarsSubstituted) {
                return Substitution.NULL;
            }
            return substitution;
        }

        // TODO: we disregard other node types for now
        PlanNode subsumerNode = subsumer.next();
        // A non-scan node in the subsumer fails this branch; previous() first restores the
        // iterator so that the caller's backtracking stays aligned.
        if (!(subsumerNode instanceof ScanNode)) {
            subsumer.previous();
            return Substitution.NULL;
        }

        // The subsumed nodes are rescanned from the start at each depth, so several subsumer scans
        // may map onto the same subsumed scan.
        for (PlanNode subsumedNode : subsumed) {
            // TODO: we disregard other node types for now
            if (!(subsumedNode instanceof ScanNode)) {
                continue;
            }

            // On a successful unification, recurse for the next subsumer node; a NULL result means
            // this choice led nowhere, so the loop tries the next subsumed scan.
            Substitution newSubstitution = unifier.unify((ScanNode) subsumerNode, (ScanNode) subsumedNode, substitution);
            if (newSubstitution != Substitution.NULL) {
                newSubstitution = checkSubsumption(subsumer, subsumed, distinguishedVars, newSubstitution);
                if (newSubstitution != Substitution.NULL) {
                    return newSubstitution;
                }
            }
        }
        // Steps the iterator back so the calling level can retry its own node against its
        // remaining alternatives.
        subsumer.previous();
        return Substitution.NULL;
    }
}
