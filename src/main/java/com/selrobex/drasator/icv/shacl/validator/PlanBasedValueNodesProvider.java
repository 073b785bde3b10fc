package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;

/**
 * {@link ValueNodesProvider} implemented using the plan execution engine.
 * Uses a {@link VariableReplacementSolutionTable} to look up the value nodes of a focus node.
 *
 */
class PlanBasedValueNodesProvider extends AbstractValueNodesProvider {

    /**
     * table used for fast look up
     */
    private final SolutionTable mLookupTable;
    /**
     * solution to pass as arguments to the lookup table
     */
    private final Solution mLookupSolution;

    /**
     * Creates a new {@link ValueNodesProvider} for $this and $value in the result set of the given {@link ExecutionContext}.
     */
    PlanBasedValueNodesProvider(int theFocusVar, int theValueVar, ExecutionContext theContext) {
        super(theFocusVar, theValueVar, theContext.getMappings());
        PlanNode aPathNode = theContext.getPlan().getNode();
        // Projecting to $this and $value and applying distinct yields each value node once per
        // focus node, whatever other variables the path uses.
        Plan aPlan = Plan.create(PlanNodes.distinct(PlanNodes.projection(Projection.project(mFocusVar, mValueVar), aPathNode)),
                                 theContext.getCachedActiveGraph().getQueryDataset());
        // A copied context is required so the lookup table evaluates the new plan rather than the
        // original one.
        ExecutionContext aExecContext = theContext.copyFor(aPlan);
        // $this is the only variable substituted per lookup.
        mLookupTable = new VariableReplacementSolutionTable(aPlan.getNode(), aExecContext, new int[]{theFocusVar})
                        .replaceJoinKeysBySubstitution();
        mLookupSolution = aExecContext.getSolutionFactory().variables(Collections.singleton(theFocusVar)).newSolution();
    }


    @Override
    public CloseableIterator<Constant> getValueNodes(Constant theFocusNode) {
        long aFocusId = theFocusNode.getIndex();
        // A non-positive index means no dictionary id is attached, so it is looked up from the
        // value.
        aFocusId = aFocusId > 0 ? aFocusId : mMappings.getID(theFocusNode.getValue().value());
        mLookupSolution.set(mFocusVar, aFocusId);
        // The caller must close the returned iterator; it shares mLookupSolution, so lookups must
        // not overlap.
        return CloseableIterator.map(mLookupTable.compatibleWith(mLookupSolution),
                                     s -> Expressions.constant(s.get(mValueVar), mMappings));
    }

    @Override
    public void close() {
        mLookupTable.close();
    }
}
