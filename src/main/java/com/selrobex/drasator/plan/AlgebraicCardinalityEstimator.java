package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 *
 * An estimator that sums the cardinalities of the algebraic scopes of a plan, each weighted
 * by its cardinality coefficient.
 *
 */
public final class AlgebraicCardinalityEstimator implements JoinCardinalityEstimator{

    @Override
    public Cardinality estimateInnerBinaryJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {
        // A binary inner join uses the same scope sum as n-ary joins.
        return sumCardinality(
                AlgebraicVisitor.scopesOf(theJoin,theCoster),
                theCoster);
    }

    /**
     * Compute cardinality of a multi-way join using algebraic event counting algorithm
     *
     * @param theCoster    the costing object to use
     * @param theJoin      the nary-join
     * @return the calculated cardinality.
     */
    @Override
    public Cardinality estimateNaryJoinCardinality(Costs theCoster, NaryJoinPlanNode theJoin) {
        return algebraicEstimation(theJoin.getChildNodes(), theCoster);
    }

    /**
     *
     * Scope specifies a group of nodes
     *
     * @param theCoster the costing object to use
     * @param theScope the scope node
     * @return the calculated cardinality
     */
    @Override
    public Cardinality estimateNaryJoinCardinality(Costs theCoster, ScopeNode theScope) {
        return sumCardinality(
                AlgebraicVisitor.scopesOf(theScope, theCoster),
                theCoster);
    }

    public Cardinality algebraicEstimation(final Iterable<? extends PlanNode> theNodes, Costs theCoster) {
        // The nodes are wrapped into a scope node so the visitor multiplies them as one n-ary
        // scope.
        return sumCardinality(
                AlgebraicVisitor.scopesOf(PlanNodes.scopeOf(theNodes), theCoster),
                theCoster);
    }
    /**
     * Sum up cardinality over scopes. This methods ensures that
     * the nodes in a scope all have known cardinality.
     *
     * @param theScopes    iterable of scopes
     * @param theCoster    the costing object to use
     * @return the summed cardinality
     */
    private Cardinality sumCardinality(
            final Iterable<CardinalityScope> theScopes,
            Costs theCoster){

        double aCard = 0.0;
        // Starts from the first Accuracy constant and is combined with each scope's accuracy via
        // takeLessAccurate.
        Accuracy aAccuracy = Accuracy.values()[0];
        final IndexReader aReader = theCoster.getReader();
        CancelCheck aCheck = theCoster.getExecutionContext();
        /*
         * get cardinality for all non-empty scopes
         */
        for(CardinalityScope aScope : theScopes) {
            // Empty scopes add nothing; if every scope is empty the estimate is 0.0.
            if(!aScope.isEmpty()) {
                final Iterable<PlanNode> aNodes = ensureCardinality(aScope.nodes(), theCoster);
                final Cardinality aScopeCardinality = aReader.getStatistics()
                        .getCardinality(aNodes,theCoster.getExecutionContext().getConnection(), aCheck);
                // Each scope is weighted by its coefficient, for example cardinality 100 with
                // coefficient 0.5 adds 50.
                aCard = Cardinality.add(aCard,aScopeCardinality.value() * aScope.getCardinalityCoefficient(), aScopeCardinality.accuracy());
                aAccuracy = Accuracy.takeLessAccurate(aAccuracy,aScopeCardinality.accuracy());
            }
        }
        return Cardinality.of(aCard,aAccuracy);
    }

    private Iterable<PlanNode> ensureCardinality(final Iterable<PlanNode> theNodes, final Costs theCoster) {
        // If any node lacks a known cardinality, every node is costed again, not just the unknown
        // ones.
        if (Iterables.all(theNodes,(n)-> n.getCardinality().isKnown())){
            return theNodes;
        }
        else {
            return Streams.stream(theNodes).map(theCoster::costOf).collect(Collectors.toList());
        }
    }
}
