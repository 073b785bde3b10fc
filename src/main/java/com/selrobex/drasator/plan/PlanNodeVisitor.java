/*
 * Offers one visit overload for each concrete plan node class, for use with PlanNode.accept. Read
 * and join operators come first, then the update operations, then hint, service, unnest and
 * validation nodes. Every overload is abstract apart from the one for opaque nodes, so any
 * implementation must supply a method for each other node class.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

/**
 * Each join algorithm, such as nested loop, bind, block bind, merge and the several hash joins,
 * has its own overload, so a visitor can treat them differently or route them to shared handling.
 */
public interface PlanNodeVisitor {

	void visit(final MinusPlanNode node);

	void visit(final ScanNode node);

	void visit(final NestedLoopJoinPlanNode node);

	void visit(final BindJoinPlanNode node);

	void visit(BlockBindJoinPlanNode node);

	void visit(final MergeJoinPlanNode node);

	void visit(final MaterializedHashJoinPlanNode node);

	void visit(final DirectHashJoinPlanNode node);
	
	void visit(final UnionPlanNode node);

	void visit(final FilterPlanNode node);

	void visit(final SingletonNode node);

	void visit(final EmptyNode node);

	void visit(final OrderPlanNode node);

	void visit(final SortPlanNode node);

	void visit(final ScopeNode node);

	void visit(final ReasoningPlanNode node);

	void visit(final DistinctPlanNode node);

	void visit(final ReducedPlanNode node);

	void visit(final SlicePlanNode node);

	void visit(final ProjectionPlanNode node);

	void visit(final BindPlanNode node);

	void visit(final GroupPlanNode node);

	void visit(final ValuesPlanNode node);

	void visit(final PathPlanNode node);

	void visit(final PropertyPathPlanNode node);

	void visit(final GraceHashJoinPlanNode node);
	
	void visit(final BGPIndexPlanNode node);

	void visit(final NaryJoinPlanNode node);

	void visit(final DescribePlanNode node);

	void visit(final ServicePlanNode node);

	void visit(MaterializedSolutionsPlanNode node);

	// Update plan nodes

	void visit(DeleteDataPlanNode node);

	void visit(InsertDataPlanNode node);

	void visit(ModifyPlanNode node);

	void visit(MovePlanNode node);

	void visit(AddPlanNode node);

	void visit(ClearPlanNode node);

	void visit(CopyPlanNode node);

	void visit(CreatePlanNode node);

	void visit(LoadPlanNode node);

	void visit(UpdateSequencePlanNode node);

    void visit(HintNode node);

	void visit(ServiceTranslationResultPlanNode node);

	void visit(ServiceJoinPlanNode node);

	void visit(UnnestPlanNode node);

	void visit(AllNodesPlanNode node);

	/**
	 * Opaque nodes are ignored unless an implementation overrides this, so a visitor compiles
	 * without handling them.
	 */
	default void visit(OpaquePlanNode theNode) {
		// no-op by default
	}

	/**
	 * Validate nodes have no default, so each implementation must provide this overload.
	 */
	void visit(ValidatePlanNode node);
}
