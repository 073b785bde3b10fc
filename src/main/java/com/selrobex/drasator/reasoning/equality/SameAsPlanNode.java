/*
 * Plan node for sameAs reasoning that holds two terms, the variables they add and an optional
 * not-joined variable, and at translation becomes a SameAsOperator backed by a blackout reasoner's
 * equality index. create builds a node over the singleton plan through SameAsPlanNodeNodeBuilder,
 * whose createNode computes the variable sets and checks the not-joined variable against them.
 * copy and createBuilder both carry mNotJoinedVar along so rebuilt nodes keep it.
 */
package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A node for sameAs reasoning during query evaluation.
 */
public class SameAsPlanNode extends AbstractReasoningPlanNode {

    /**
     * Variable id the operator enumerates over all equivalents, or -1 for none; the builder checks
     * it is one of the node's variables.
     */
    private final int mNotJoinedVar;

    SameAsPlanNode(PlanNode theArg, int theNotJoinedVar, double theCost,
                          Cardinality theCardinality, ImmutableList<QueryTerm> theTerms, ImmutableSet<Integer> theAssuredVars,
                          ImmutableSet<Integer> theAllVars) {
        // Subject, predicate, object and context variables come from the argument node, not from
        // the two terms.
        super(theArg, theTerms, ReasoningOperatorType.SameAs, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(),
              theArg.getObjectVars(), theArg.getContextVars(), theAssuredVars, theAllVars);
        mNotJoinedVar = theNotJoinedVar;
    }

    @Override
    public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {


        // Translation fails when there is no reasoner connection or it is not a
        // BlackoutConnection, since the non-individual set and the equality index connection are
        // taken from the blackout connection.
        final ReasonerConnection aRConn = theExecutionContext.getConnection().as(ReasonerConnection.class).orElse(null);
        if (aRConn == null) {
            throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
        }
        if (!(aRConn instanceof BlackoutConnection)) {
            throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
        }

        final BlackoutConnection aConn = (BlackoutConnection) aRConn;

        try {
            final LongSet aNonIndividuals = aConn.getNonIndividuals();

            final EqualityIndexConnection aEqIndexConn = aConn.openEqualityIndexConnection();

            // The first term is the subject and the second the object, in the order create stored
            // them; getAllVars becomes the operator's variable set.
            return new SameAsOperator(theExecutionContext, theNode, getTerms().get(0), getTerms().get(1), getAllVars(), mNotJoinedVar,
                                      aEqIndexConn, aNonIndividuals);
        } catch (ReasoningException e) {
            // Reasoning failures are rethrown as TranslateException with the original as cause.
            throw new TranslateException(e.getMessage(), e);
        }
    }

    @Override
    public void estimate(Costs.CostingContext theContextContext) {
        ReasoningCosts.estimate(this, theContextContext);
    }

    @Override
    public PlanNode copy() {
        return new SameAsPlanNode(getArg(),
                                  mNotJoinedVar,
                                  getCost(),
                                  getCardinality(),
                                  getTerms(),
                                  getAssuredVars(),
                                  getAllVars());
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        return new SameAsPlanNodeNodeBuilder()
                .notJoined(mNotJoinedVar);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof SameAsPlanNode;
    }

    @Override
    public String toString() {
        return "SameAs(" + getTerms().get(0) + " => " + getTerms().get(1) + ")";
    }

    static class SameAsPlanNodeNodeBuilder extends AbstractReasoningNodeBuilder {
        /**
         * Stays -1 unless notJoined is called.
         */
        private int mNotJoinedVar = -1;

        public SameAsPlanNodeNodeBuilder notJoined(int theVar) {
            mNotJoinedVar = theVar;
            return this;
        }

        @Override
        protected SameAsPlanNode createNode() {

            // Both sets start from the argument's assured variables and gain every variable term,
            // while constants add nothing; e.g. an argument assuring {a} with terms ?x and a
            // constant gives {a, x} for both.
            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(mArg.getAssuredVars());
            final ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
            aAssured.addAll(mArg.getAssuredVars());

            for (QueryTerm aVar : mTerms) {
                if (!aVar.isConstant()) {
                    aAssured.add(aVar.getName());
                    aAllVars.add(aVar.getName());
                }
            }

            final ImmutableSet<Integer> aVars = aAllVars.build();

            // A not-joined id outside these variables makes checkArgument throw
            // IllegalArgumentException.
            Preconditions.checkArgument(mNotJoinedVar == -1 || aVars.contains(mNotJoinedVar), "Invalid variable");
            return new SameAsPlanNode(mArg, mNotJoinedVar, mCost, mCardinality, ImmutableList.copyOf(mTerms), aAssured.build(),
                                      aVars);
        }
    }

    /**
     * Used by ReplaceSameAsScans with a scan's subject and object; theNotJoined must be -1 or one
     * of their variable ids, otherwise build fails.
     */
    public static SameAsPlanNode create(QueryTerm theVar1, QueryTerm theVar2, int theNotJoined) {
        return (SameAsPlanNode) new SameAsPlanNodeNodeBuilder()
                .notJoined(theNotJoined)
                .type(ReasoningOperatorType.SameAs)
                .arg(PlanNodes.singleton())
                .terms(ImmutableList.of(theVar1, theVar2))
                .build();
    }
}
