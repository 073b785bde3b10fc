/*
 * Base visitor that funnels every plan-node callback into a few overridable hooks and hands back a
 * single result. Each concrete visit method forwards to one hook: the seven join kinds go through
 * visitJoin to binaryVisit, minus goes to binaryVisit directly, single-input operators go to
 * unaryVisit, union and n-ary join go to naryVisit, and leaves and update nodes go to
 * defaultVisit. Every hook ends in defaultVisit, which does nothing, so a subclass overrides only
 * the level it needs. computeValue dispatches one node and returns mValue. No hook descends into
 * children, so a subclass that needs the whole tree must recurse itself.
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

public class ReturnValuePlanNodeVisitor<V> implements PlanNodeVisitor {

	/**
	 * Result slot read by computeValue; null after the no-arg constructor unless a hook sets it,
	 * and never reset between calls, so a reused instance returns the previous value if no hook
	 * overwrites it.
	 */
	protected V mValue;

	public ReturnValuePlanNodeVisitor() {
	}

	/**
	 * The given value is what computeValue returns when no hook changes it; a visitor built with 0
	 * and given a node whose hooks are not overridden yields 0.
	 */
	public ReturnValuePlanNodeVisitor(V defl) {
		mValue = defl;
	}

	/**
	 * Reads mValue only after accept(this) returns, so any hooks fired during dispatch have
	 * already stored their result.
	 */
	public V computeValue(PlanNode thePlanNode) {
		thePlanNode.accept(this);
		return mValue;
	}
	
	/**
	 * Bottom of every routing chain; because the other hooks fall through here, overriding only
	 * this method catches every node type.
	 */
	protected void defaultVisit(PlanNode theNode) {
		/*nothing to do*/ 
	}
	
	/**
	 * Reached from minus and from all join kinds via visitJoin.
	 */
	protected void binaryVisit(BinaryPlanNode theNode) {
		defaultVisit(theNode);
	}
	
	protected void unaryVisit(UnaryPlanNode theNode) {
		defaultVisit(theNode);
	}
	
	/**
	 * Reached from union and from the n-ary join.
	 */
	protected void naryVisit(NaryPlanNode theNode) {
		defaultVisit(theNode);
	}
	
	@Override
	public void visit(PathPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		defaultVisit(theNode);
	}
	
	@Override
	public void visit(ScanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		binaryVisit(theNode);
	}

	/**
	 * Extra layer outside the interface so a subclass can treat the seven join operators alike
	 * without also catching minus, which skips it.
	 */
	public void visitJoin(JoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(NestedLoopJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(BindJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(BlockBindJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(MergeJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(MaterializedHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(DirectHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}
	
	@Override
	public void visit(GraceHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}	

  /**
   * Union counts as n-ary here, not binary.
   */
  @Override
  public void visit(final UnionPlanNode theNode) {
    naryVisit(theNode);
  }

	@Override
	public void visit(FilterPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SingletonNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(EmptyNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(OrderPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SortPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ScopeNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(DistinctPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReducedPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SlicePlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ProjectionPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(BindPlanNode theNode) {
		unaryVisit(theNode);
	}
	
	@Override
	public void visit(GroupPlanNode theNode) {
		unaryVisit(theNode);
	}

	/**
	 * Values, BGP index, scan, path, singleton and empty nodes all go to defaultVisit as leaves.
	 */
	@Override
	public void visit(ValuesPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(BGPIndexPlanNode theNode) {
		defaultVisit(theNode);
	}
	
	@Override
	public void visit(NaryJoinPlanNode theNode) {
		naryVisit(theNode);
	}

	/**
	 * Every update node from here through load goes straight to defaultVisit, so unary, binary or
	 * n-ary overrides never see them.
	 */
	@Override
	public void visit(AddPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(MovePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ClearPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(CopyPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(CreatePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(DeleteDataPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(InsertDataPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ModifyPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(LoadPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(DescribePlanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * Unlike the service join and service translation nodes below, which go to unaryVisit, a plain
	 * service node is treated as a leaf.
	 */
	@Override
	public void visit(ServicePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(HintNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ServiceTranslationResultPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(MaterializedSolutionsPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ServiceJoinPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(UnnestPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(AllNodesPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(OpaquePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ValidatePlanNode theNode) {
		defaultVisit(theNode);
	}
}
