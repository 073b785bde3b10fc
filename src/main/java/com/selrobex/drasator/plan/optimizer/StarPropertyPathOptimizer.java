/*
 * Decides, for each property path node, whether zero-length matches should still be evaluated over
 * all graphs. The base visitor transforms the node first; the result is then checked for a minimum
 * length of zero, exactly one constant endpoint, a variable graph context and a scope as parent.
 * If all hold, the operators joined in that scope are scanned, and the first scan sharing a
 * variable with the path's start or end causes the node to be rebuilt with that all-graphs flag
 * off.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.Iterator;

/**
 * Turns off evaluation over all graphs for zero length property paths which join with a scan in the same scope.
 */
@OptionalOptimizer
public class StarPropertyPathOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "property.paths.star";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
          return new OptimizingVisitor() {
            @Override
            protected PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {

                // make sure we correctly deal with property paths which may return zero length hits.
                PropertyPathPlanNode aNode = (PropertyPathPlanNode) super.transform(theNode);
                // The xor passes only when exactly one endpoint is constant: a constant start with
                // a variable end qualifies, while two constants or two variables do not. The null
                // check must come before isVariable on the context.
                if (aNode.getMinLength() == 0
                    && aNode.getPathStart().isConstant() ^ aNode.getPathEnd().isConstant()   // xor
                        && aNode.getContext() != null && aNode.getContext().isVariable()
                        && getParent() instanceof ScopeNode) {
                    Iterator<Pair<PlanNode, PlanNode>> aJoined = JoinedOperators.of((ScopeNode) getParent());
                    // Only scans among the joined operators are considered, and the loop returns
                    // on the first scan that joins.
                    while (aJoined.hasNext()) {
                        PlanNode aJoinedNode = aJoined.next().first;
                        if (aJoinedNode instanceof ScanNode) {
                            ScanNode aScan = (ScanNode) aJoinedNode;
                            if (joins(aNode, aScan)) {

                                // don't evaluate zero length hits over all graphs
                                return aNode.toBuilder()
                                                                   .evaluationInfo(theNode.getEvaluationInfo()
                                                                        .toBuilder()
                                                                        .allGraphsForZLP(false)
                                                                        .build()
                                                                    ).build();
                            }
                        }
                    }
                }
                // Reached when any condition fails or no joined scan shares a variable.
                return aNode;
            }

            private boolean joins(PropertyPathPlanNode thePropertyPath, ScanNode theScan) {
                QueryTerm aStart = thePropertyPath.getPathStart();
                QueryTerm aEnd = thePropertyPath.getPathEnd();
                // Each position counts only if it is a variable, so a constant term equal to a
                // constant endpoint never counts as a join.
                return (theScan.getSubject().isVariable() && (theScan.getSubject().equals(aStart) || theScan.getSubject().equals(aEnd)))
                       || (theScan.getPredicate().isVariable() && (theScan.getPredicate().equals(aStart) || theScan.getPredicate().equals(aEnd)))
                       || (theScan.getObject().isVariable() && (theScan.getObject().equals(aStart) || theScan.getObject().equals(aEnd)));
            }
        };
    }
}
