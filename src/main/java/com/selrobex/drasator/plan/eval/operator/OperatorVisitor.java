/*
 * Double-dispatch interface for operator trees: one visit overload per operator type, which
 * operators call through accept. It covers query operators, update operators, service operators,
 * wrapper types such as containers and profiled operators, and the BatchToSolutionOp bridge into
 * vectorized batches. BaseOperatorVisitor implements every overload, so a visitor can extend it
 * and override only the cases it needs.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.impl.OperatorContainer;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfiledOperator;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;

/**
 * An operator visitor.
 */
public interface OperatorVisitor {

    /**
     * Java picks the overload from the static type passed at the call site, so an operator that
     * implements several of these interfaces reaches whichever overload its accept method names.
     * Adding an overload here requires a matching method in every implementation, including
     * BaseOperatorVisitor.
     */
    void visit(MinusOperator theOp);
    void visit(ScanOperator theOp);
    void visit(JoinOperator theOp);
    void visit(UnionOperator theOp);
    void visit(ProjectionOperator theOp);
    void visit(FilterOperator theOp);
    void visit(OrderByOperator theOp);
    void visit(SliceOperator theOp);
    void visit(EmptyOperator theOp);
    void visit(SingletonOperator theOp);
    void visit(GroupByOperator theOp);
    void visit(DistinctOperator theOp);
    void visit(SortOperator theOp);
    void visit(ReasoningOperator theOp);
    void visit(PropertyFunctionOperator theOp);
    void visit(BindOperator theOp);
    void visit(ValuesOperator theOp);
    void visit(PathOperator theOp);
    void visit(PropertyPathOperator theOp);
    void visit(IteratorOperator theOp);
    void visit(BGPIndexOperator theOp);

    /**
     * Update operators follow; BaseOperatorVisitor treats each of them as a leaf, except
     * UpdateSequenceOperator.
     */
    void visit(DescribeOperator theOp);
    void visit(AddOperator theOp);
    void visit(MoveOperator theOp);
    void visit(CopyOperator theOp);
    void visit(ClearOperator theOp);
    void visit(CreateOperator theOp);
    void visit(LoadOperator theOp);
    void visit(DeleteDataOperator theOp);
    void visit(InsertDataOperator theOp);
    void visit(ModifyOperator theOp);
    /**
     * Holds a list of updates, which BaseOperatorVisitor visits in order after the sequence
     * itself.
     */
    void visit(UpdateSequenceOperator theOp);
    void visit(NaryJoinOperator theOp);
    void visit(ServiceOperator theOp);
    void visit(ServiceJoinOperator theOp);
    void visit(UnnestOperator theOp);
    void visit(ValidateOperator theOp);

    /* containers */

    void visit(OperatorContainer theOp);

    /**
     * Wraps another operator; BaseOperatorVisitor walks it as a unary operator.
     */
    void visit(ProfiledOperator op);


    /* ------------------------------------------ */
    /* ------- Bridge to Vectorized Query ------- */
    /* ------------------------------------------ */

	void visit(BatchToSolutionOp op);
}
