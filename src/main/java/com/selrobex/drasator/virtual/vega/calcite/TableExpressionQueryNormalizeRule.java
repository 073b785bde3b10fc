/*
 * A planner rule that moves a TableExpressionQuery above the node that consumes it, one level per
 * firing, so repeated firing carries it to the root of the plan. A match pairs any node with a
 * TableExpressionQuery among its inputs. The rewrite copies the parent with the query's body in
 * place of the query, then wraps that copy in a new TableExpressionQuery with the same table
 * expression, name and fields.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;

/**
 * Lifts a table expression (a WITH query of a property path) to the root: an operator over a
 * {@link TableExpressionQuery} becomes a table expression query whose body is that operator over
 * the old body. The table expression is then written once, in front of the whole statement, as
 * SQL wants it.
 */
public class TableExpressionQueryNormalizeRule extends RelOptRule {

    public static final TableExpressionQueryNormalizeRule INSTANCE = new TableExpressionQueryNormalizeRule();

    private TableExpressionQueryNormalizeRule() {
        // Unordered lets the query sit at any input of the parent, not only the first.
        super(operand(RelNode.class, unordered(operand(TableExpressionQuery.class, any()))), "TableExpressionQueryNormalizeRule");
    }

    @Override
    public boolean matches(final RelOptRuleCall theCall) {
        // a table expression query over another one stays where it is
        return !(theCall.rel(0) instanceof TableExpressionQuery);
    }

    @Override
    public void onMatch(final RelOptRuleCall theCall) {
        final RelNode aParent = theCall.rel(0);
        final TableExpressionQuery aQuery = theCall.rel(1);

        final List<RelNode> aInputs = new ArrayList<>();
        boolean aReplaced = false;
        for (RelNode aInput : aParent.getInputs()) {
            // Under the heuristic planner, inputs are wrapped in vertices, so they are unwrapped
            // before the identity check against the matched query.
            final RelNode aRel = aInput instanceof HepRelVertex ? ((HepRelVertex) aInput).getCurrentRel() : aInput;
            // Only the first input that is the matched query is replaced; a second occurrence
            // keeps the query as it is.
            if (!aReplaced && aRel == aQuery) {
                aInputs.add(aQuery.getBody());
                aReplaced = true;
            }
            else {
                aInputs.add(aInput);
            }
        }
        // No input was the matched query, so the plan is left unchanged.
        if (!aReplaced) {
            return;
        }

        final TableExpressionQuery aLifted = new TableExpressionQuery(aQuery.getTableExpr(), aQuery.getTableExprName(), aQuery.getTableExprFields());
        aLifted.setBody(aParent.copy(aParent.getTraitSet(), aInputs));
        theCall.transformTo(aLifted);
    }
}
