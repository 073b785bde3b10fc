package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VirtualGraphProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphProcessor.class);

    /**
     * Visits the whole plan. Any scan with a non-null context, or any service node, clears the
     * flag. A true result therefore means every scan reads only the default graph and no service
     * call is present.
     */
    private static boolean isAllOneVgQuery(final PlanNode theNode) {
        final MutableBoolean allOne = new MutableBoolean(true);
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode theNode) {
                if (theNode.getContext() != null) {
                    allOne.setFalse();
                }
            }

            @Override
            public void visit(ServicePlanNode theNode) {
                allOne.setFalse();
            }
        });
        return allOne.booleanValue();
    }

    /**
     * If the registry can evaluate the graph under the read predicate, the body is wrapped in a
     * service node for that graph. If not, the body is replaced by an empty node rather than left
     * unwrapped, so an unreadable graph gives no results.
     */
    private static PlanNode service(final ServiceRegistry services, final IRI theVg, final PlanNode theServiceBody, final Predicate<IRI> canReadVg) {
        return services.canEvaluate(theVg, canReadVg)
                       .<PlanNode>map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, theVg, theServiceBody)))
                       .orElse(PlanNodes.empty());
    }

    public static PlanNode process(final PlanNode theNode, final QueryDataset theDataset, final PlanContext thePlanContext, final Predicate<IRI> canReadVg) {
        final IRI defaultVirtualGraph = getDefaultVirtualGraph(theDataset);

        // All three conditions must hold: a default virtual graph was found, the plan uses only
        // the default graph, and there is either no connection or reasoning is off. If any fails,
        // the plan is returned untouched.
        if (defaultVirtualGraph != null && isAllOneVgQuery(theNode) && (thePlanContext.connection() == null || !thePlanContext.connection().isReasoningEnabled())) {
            return PlanUtil.MapProjectionArg.map(theNode, arg -> service(thePlanContext.services(), defaultVirtualGraph, arg, canReadVg));
        }
        else {
            return theNode;
        }
    }

    public static Plan validateUpdate(UpdateSequencePlanNode theNode, QueryDataset theDataset, PlanVarInfo theVarInfo) {

        // The validator throws IllegalArgumentException at the first offending update node, so the
        // plan is only created when no virtual graph is written to.
        theNode.accept(new UpdateValidator());

        return Plan.create(theNode, theDataset, theVarInfo);
    }

    private static IRI getDefaultVirtualGraph(final QueryDataset theDataset) {
        IRI graph = null;

        for (Resource g : theDataset.getDefaultGraphs()) {
            if(isVirtualGraph(g)) {
                // can only have 1
                if(graph != null) {
                    graph = null;
                    break;
                }
                else {
                    // only a graph contained in the default graph is taken
                    if (theDataset.containsDefaultGraph(g)) {
                        graph = (IRI) g;
                    }
                }
            }
            else {
                // not a virtual graph
                graph = null;
                break;
            }
        }

        return graph;
    }

    private static boolean isVirtualGraph(final Value theValue) {
        return theValue instanceof IRI && theValue.toString().startsWith("virtual://");
    }

    /**
     * Clear and create check the source graph; add, copy and load check the destination; move
     * checks both.
     */
    private static final class UpdateValidator extends BasePlanNodeVisitor {

        @Override
        public void visit(AddPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(ClearPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(MovePlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        /**
         * A null value is not an IRI, so it passes without an exception.
         */
        private static void assertVirtualGraphNotWritable(final Value theValue) {
            if(isVirtualGraph(theValue)) {
                throw new IllegalArgumentException("Cannot write to virtual graph " + theValue);
            }
        }
    }



}
