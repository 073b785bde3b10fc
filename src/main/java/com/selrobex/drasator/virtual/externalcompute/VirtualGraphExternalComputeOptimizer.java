/*
 * Rewrites a query plan so that copy and add nodes inside the scope of external-compute hints
 * carry those hints as node options. The visitor walks the plan, and each hint node layers its
 * hints whose names start with "external.compute" over the options inherited from enclosing hint
 * nodes. It holds them in the one shared field while its subtree is transformed. Copy and add
 * nodes met within that subtree are rebuilt with a copy of those options plus their destination
 * graph and a materialization-sink flag. Outside any such hint they are returned unchanged.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;

public class VirtualGraphExternalComputeOptimizer extends VisitingPlanNodeOptimizer {

    /**
     * Options in force at the current point of the walk; empty until an enclosing hint node adds
     * external-compute hints.
     */
    private Options mExternalComputeOptions = Options.create();

    @Override
    public String name() {
        return "external.compute";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(final HintNode theNode) {
                // Work on a copy and put the old object back in finally, so the hints of this node
                // reach only its own subtree, even if transforming it throws.
                final Options oldOptions = mExternalComputeOptions;
                try {
                    mExternalComputeOptions = oldOptions.copy();
                    theNode.hints().entrySet().stream().filter(e -> e.getValue().name().startsWith("external.compute")).forEach(e -> mExternalComputeOptions.set(Option.create(e.getValue().name()), e.getValue().value()));
                    return super.transform(theNode);
                }
                finally {
                    mExternalComputeOptions = oldOptions;
                }
            }

            @Override
            protected CopyPlanNode transform(CopyPlanNode theCopyPlanNode) {
                super.transform(theCopyPlanNode);
                final CopyPlanNode.CopyPlanNodeBuilder aCopyPlanNodeBuilder = theCopyPlanNode.toBuilder();

                // An empty options set means no external-compute hint encloses this node, so it is
                // left as is.
                if (mExternalComputeOptions.size() > 0) {
                    final Options aOptions = mExternalComputeOptions.copy();
                    aOptions.set(VirtualGraphExternalComputeOptions.TARGET_GRAPH_NAME, theCopyPlanNode.getDestinationGraph().toString());
                    aOptions.set(Option.create("MATERIALIZATION-SINK"), true);

                    return aCopyPlanNodeBuilder
                            .options(aOptions)
                            .build();
                }

                return theCopyPlanNode;
            }

            @Override
            protected AddPlanNode transform(AddPlanNode theAddPlanNode) {
                super.transform(theAddPlanNode);
                final AddPlanNode.AddPlanNodeBuilder aAddPlanNodeBuilder = theAddPlanNode.toBuilder();

                if (mExternalComputeOptions.size() > 0) {
                    final Options aOptions = mExternalComputeOptions.copy();
                    aOptions.set(VirtualGraphExternalComputeOptions.TARGET_GRAPH_NAME, theAddPlanNode.getDestinationGraph().toString());

                    aOptions.set(Option.create("MATERIALIZATION-SINK"), true);

                    return aAddPlanNodeBuilder
                            .options(aOptions)
                            .build();
                }

                return theAddPlanNode;
            }
        };
    }


}
