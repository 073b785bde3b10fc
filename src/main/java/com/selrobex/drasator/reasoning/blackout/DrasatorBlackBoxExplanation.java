/*
 * Produces explanations for an entailed axiom by running the inherited black-box explanation
 * against the TBox knowledge base. It widens the axioms that the search expands with statements
 * read from the ABox index. `explain` wraps the axioms found into one inferred `Proof`. The
 * `addDefiningAxioms` hook adds, for each named individual, the local-context statements where it
 * is subject or object. The entailment precheck is overridden to report true for every axiom.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.drasator.stark.Axiom;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;

final class DrasatorBlackBoxExplanation extends BlackBoxExplanation implements DrasatorAxiomExplainer {
    private final IndexReader aABox;
    private final KnowledgeBase mTBox;

    public DrasatorBlackBoxExplanation(Factory<? extends KnowledgeBase> factory, KnowledgeBase tbox, IndexReader abox) {
        super(factory);
        this.aABox = abox;
        this.mTBox = tbox;
    }

    @Override
    public Iterable<Proof> explain(Axiom theExpr, com.clarkparsia.pellet.api.term.axiom.Axiom theAxiom, Options theOptions) {
        // The check compares references against the `INCONSISTENCY` sentinel, so only that exact
        // object is rejected; explaining inconsistency is not offered by this class.
        if (theExpr == DrasatorExplainer.INCONSISTENCY) {
            throw new UnsupportedOperationException("Cannot explain inconsistency");
        }
        else {
            // The inherited search runs over `mTBox`, and its result is cast to a raw `Iterable`
            // so it can be converted to expressions. The returned list always holds exactly one
            // `Proof` of type `INFERRED`.
            return ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions((Iterable) this.explain(this.mTBox, theAxiom))));
        }
    }

    @Override
    protected boolean isInitiallyEntailed(com.clarkparsia.pellet.api.term.axiom.Axiom entailment) {
        // Returns true for any axiom, so the entailment is taken as given rather than tested.
        return true;
    }

    @Override
    protected void addDefiningAxioms(NamedEntity obj, Set<com.clarkparsia.pellet.api.term.axiom.Axiom> expansionAxioms) {
        // The superclass definitions are added first, then the ABox statements about the same
        // entity go into the same set.
        super.addDefiningAxioms(obj, expansionAxioms);
        this.addABoxAxioms(obj, expansionAxioms);
    }

    private void addABoxAxioms(NamedEntity obj, Set<com.clarkparsia.pellet.api.term.axiom.Axiom> expansionAxioms) {
        // Only named individuals get ABox expansion; classes, properties and other entities keep
        // just the superclass axioms.
        if (obj instanceof NamedIndividual) {
            try {
                Resource ind = Values.iri(obj.getName());

                // statements where the individual is either the subject or the object
                try (CloseableIterator<Statement> stmts = CloseableIterator.concat(Arrays.asList(Indexes.statements(this.aABox, ind, null, null, Contexts.LOCAL), Indexes.statements(this.aABox, null, null, ind, Contexts.LOCAL)))) {
                    Collection<com.clarkparsia.pellet.api.term.axiom.Axiom> axioms = ReasoningUtils.convertToAxioms(stmts);
                    expansionAxioms.addAll(axioms);
                }
            } catch (Exception e) {
                LOGGER.warn(String.format("Cannot expand %s", obj), e);
            }

        }
    }
}
