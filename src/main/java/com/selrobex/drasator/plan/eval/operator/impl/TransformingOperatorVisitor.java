/*
 * Rewrites a tree of row operators and batch operators bottom-up: each node's children are visited
 * first, then the node is reused if no child object changed, or copied over the new children if
 * one did. Each visit returns its result through two shared fields, mOperator for row operators
 * and mBatchOperator for batch operators, so a caller must read the field right after accept and
 * before visiting anything else. A null result means the subtree cannot be transformed; the unary,
 * binary and n-ary helpers pass it up to the parent, and the binary and n-ary helpers close the
 * children already built. Leaves and update operators are returned as they are through
 * defaultVisit, and subclasses change the tree by overriding single visit methods. Reused nodes
 * are reset, and in the helpers and converter visits a replaced node is closed non-recursively, so
 * the subtrees it shares with its copy stay open.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.operator.BGPIndexOperator;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.DescribeOperator;
import com.selrobex.drasator.plan.eval.operator.DistinctOperator;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.NaryJoinOperator;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.PathOperator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.PropertyFunctionOperator;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.SortOperator;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.UnionOperator;
import com.selrobex.drasator.plan.eval.operator.UnnestOperator;
import com.selrobex.drasator.plan.eval.operator.ValidateOperator;
import com.selrobex.drasator.plan.eval.operator.ValuesOperator;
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
import com.selrobex.drasator.plan.eval.vector.AbstractScanBatchOp;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.BatchOperatorVisitor;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;
import com.selrobex.drasator.plan.eval.vector.BinaryBatchOp;
import com.selrobex.drasator.plan.eval.vector.BindBatchOp;
import com.selrobex.drasator.plan.eval.vector.BlockBasedPropertyPathOperator;
import com.selrobex.drasator.plan.eval.vector.DirectLookupJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.DistinctBatchOp;
import com.selrobex.drasator.plan.eval.vector.FilterBatchOp;
import com.selrobex.drasator.plan.eval.vector.GroupByBatchOp;
import com.selrobex.drasator.plan.eval.vector.HashJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.InMemoryBatchOperator;
import com.selrobex.drasator.plan.eval.vector.MergeJoinBatchOp;
import com.selrobex.drasator.plan.eval.vector.MinusBatchOp;
import com.selrobex.drasator.plan.eval.vector.NaryBatchOp;
import com.selrobex.drasator.plan.eval.vector.NaryUnionBatchOp;
import com.selrobex.drasator.plan.eval.vector.ProfiledBatchOperator;
import com.selrobex.drasator.plan.eval.vector.SingleProjectionBatchOp;
import com.selrobex.drasator.plan.eval.vector.SliceBatchOp;
import com.selrobex.drasator.plan.eval.vector.SolutionToBatchOp;
import com.selrobex.drasator.plan.eval.vector.SortBatchOp;
import com.selrobex.drasator.plan.eval.vector.UnaryBatchOp;
import com.selrobex.drasator.plan.eval.vector.UnsortedUnionBatchOp;
import com.selrobex.drasator.plan.eval.vector.ValuesBatchOp;

/**
 * Used without overrides, a ProfiledOperator is always rewrapped, so its ancestors that compare
 * children by identity are copied too, and a BindJoin turns the result of its ancestors null;
 * every other node is reused and reset.
 */
public class TransformingOperatorVisitor implements OperatorVisitor, BatchOperatorVisitor {
    /**
     * Result of the last row-operator visit; null when the subtree could not be transformed or
     * when the last visit produced only a batch operator.
     */
    protected Operator mOperator = null;
    /**
     * Batch counterpart of mOperator; the two converter visits read one of these fields and write
     * the other.
     */
    protected BatchOperator mBatchOperator = null;

    /**
     * Transform an operator tree using a transforming visitor
     *
     * @param theRoot        the root operator of the tree
     * @param theTransformer a transforming visitor
     * @return the transformed operator. The embedded operators are <em>reset</em> by the transformation.
     */
    public static Operator transform(Operator theRoot, TransformingOperatorVisitor theTransformer) {
        // The root's visit is the last to write mOperator, so that value is the transformed tree,
        // or null when a node below refused to be transformed, e.g. a BindJoin.
        theRoot.accept(theTransformer);
        return theTransformer.mOperator;
    }

    /**
     * Transform an operator tree using a transforming visitor
     *
     * @param theRoot        the root operator of the tree
     * @param theTransformer a transforming visitor
     * @return the transformed operator. The embedded operators are <em>reset</em> by the transformation.
     */
    public static BatchOperator transform(BatchOperator theRoot, TransformingOperatorVisitor theTransformer) {
        // Only the batch field is returned; row operators inside the tree pass their results
        // through mOperator on the way up.
        theRoot.accept(theTransformer);
        return theTransformer.mBatchOperator;
    }

    /**
     * The node becomes its own result, and the other field is cleared so a parent reading either
     * field sees only this node's result.
     */
    protected void defaultVisit(Operator theOp) {
        mOperator = theOp;
        mBatchOperator = null;
    }
    protected void defaultVisit(BatchOperator theOp) {
        mBatchOperator = theOp;
        mOperator = null;
    }

    protected void unaryVisit(UnaryOperator theOp) {
        theOp.getArg().accept(this);
        // When the argument yields null, mOperator stays null and this node is neither copied,
        // closed nor reset, so the failure reaches the parent.
        if (mOperator != null) {
            // Identity comparison: any new object from the child forces a copy of this node, even
            // if it is equivalent.
            if (theOp.getArg() != mOperator) {
                // argument changed, create new operator
                mOperator = theOp.copyForArgument(mOperator);
                // Only this node is closed; a recursive close would also close the old argument
                // subtree, parts of which the new argument may still use.
                theOp.closeNonRecursively();
            } else {
                // same operator
                mOperator = theOp;
                // A reused node is reset, so the returned tree starts again like a fresh one.
                mOperator.reset();
            }
        }
    }

    protected void binaryVisit(BinaryOperator theOp) {
        theOp.getLeftArg().accept(this);
        if (mOperator != null) {
            // Saved before the right visit, which overwrites mOperator.
            Operator left = mOperator;
            boolean leftChanged = mOperator != theOp.getLeftArg();
            theOp.getRightArg().accept(this);
            if (mOperator != null) {
                Operator right = mOperator;
                // A change on either side forces a copy; an unchanged side is handed to the copy
                // as it is. The true flag makes copyForArguments close this node itself, as
                // SortedMinusOp does with closeNonRecursively and its table.
                if (leftChanged || right != theOp.getRightArg()) {
                    // arguments changed
                    mOperator = theOp.copyForArguments(left, right, true);
                } else {
                    mOperator = theOp;
                    mOperator.reset();
                }
            } else {
                // The right side failed, so the left result, new or the original left argument, is
                // closed and mOperator stays null for the parent.
                left.close();
            }
        }
    }

    protected void naryVisit(NaryOperator theOp) {
        Operator[] aOldArgs = theOp.getOperands();
        // Filled in operand order, so the non-null entries always form a prefix of the array.
        Operator[] aArgs = new Operator[aOldArgs.length];
        boolean aRecreate = false;
        for (int i = 0; i < aOldArgs.length; i++) {
            aOldArgs[i].accept(this);
            if (mOperator != null) {
                // A single changed operand is enough to rebuild the whole node.
                aRecreate |= aOldArgs[i] != mOperator;
                aArgs[i] = mOperator;
            } else {
                // an argument returned null, just clean up and return
                for (Operator replaced : aArgs) {
                    // Entries after the first null were never filled, so the cleanup stops there.
                    if (replaced == null) {
                        break;
                    }
                    replaced.close();
                }
                // mOperator is still null from the failed operand, which tells the parent this
                // node failed as well.
                return;
            }
        }
        if (aRecreate) {
            // argument changed
            mOperator = theOp.copyForArguments(aArgs);
            // The copy owns the new operands, so only this node is closed.
            theOp.closeNonRecursively();
        } else {
            mOperator = theOp;
            mOperator.reset();
        }
    }

    /**
     * Same steps as the row-operator unaryVisit, on mBatchOperator.
     */
    protected void unaryVisit(UnaryBatchOp op) {
        op.getArg().accept(this);
        if (mBatchOperator != null) {
            if (op.getArg() != mBatchOperator) {
                // argument changed, create new operator
                mBatchOperator = op.copyForArgument(mBatchOperator);
                op.closeNonRecursively();
            } else {
                // same operator
                mBatchOperator = op;
                mBatchOperator.reset();
            }
        }
    }

    /**
     * Like the row-operator binaryVisit, except the batch copyForArguments takes no close flag, so
     * the old node is closed by the explicit call after it.
     */
    protected void binaryVisit(BinaryBatchOp op) {
        op.getLeft().accept(this);
        if (mBatchOperator != null) {
            BatchOperator left = mBatchOperator;
            boolean leftChanged = mBatchOperator != op.getLeft();
            op.getRight().accept(this);
            if (mBatchOperator != null) {
                BatchOperator right = mBatchOperator;
                if (leftChanged || right != op.getRight()) {
                    // arguments changed
                    mBatchOperator = op.copyForArguments(left, right);
                    op.closeNonRecursively();
                } else {
                    mBatchOperator = op;
                    mBatchOperator.reset();
                }
            } else {
                // The right side failed: the left result is closed and mBatchOperator stays null.
                left.close();
            }
        }
    }

    protected void naryVisit(NaryBatchOp op) {
        BatchOperator[] oldArgs = op.getChildren();
        BatchOperator[] args = new BatchOperator[oldArgs.length];
        boolean recreate = false;
        for (int i = 0; i < oldArgs.length; i++) {
            oldArgs[i].accept(this);
            if (mBatchOperator != null) {
                // As in the row version, one changed child rebuilds the node.
                recreate |= oldArgs[i] != mBatchOperator;
                args[i] = mBatchOperator;
            } else {
                // an argument returned null, just clean up and return
                AutoCloser.close(args);
                // args holds the children built so far, with null slots for those never reached;
                // mBatchOperator is left null.
                return;
            }
        }
        if (recreate) {
            // argument changed
            mBatchOperator = op.copyForArguments(args);
            op.closeNonRecursively();
        } else {
            mBatchOperator = op;
            mBatchOperator.reset();
        }
    }

    @Override
    public void visit(MinusBatchOp op) {
        binaryVisit(op);
    }

    @Override
    public void visit(SolutionToBatchOp op) {
        // The argument is a row operator, so its result is read from mOperator while this node's
        // result goes to mBatchOperator.
        op.getArg().accept(this);
        Operator arg = mOperator;
        if (arg == null) {
            // Cleared on purpose: a row-operator child visit such as unaryVisit does not touch
            // mBatchOperator, which may still hold an older batch result.
            mBatchOperator = null;
            return;
        }
        if (arg != op.getArg()) {
            mBatchOperator = op.copyForArgument(arg);
            op.closeNonRecursively();
        } else {
            mBatchOperator = op;
            // mOperator still holds the reused child here, so the child is reset, not this node,
            // and mOperator keeps pointing at it.
            mOperator.reset();
        }
    }

    @Override
    public void visit(BatchToSolutionOp op) {
        op.getArg().accept(this);
        BatchOperator arg = mBatchOperator;
        if (arg == null) {
            // Cleared on purpose, since a batch child visit may leave mOperator with an older row
            // result.
            mOperator = null;
            return;
        }
        if (arg != op.getArg()) {
            mOperator = op.copyForArgument(arg);
            op.closeNonRecursively();
        } else {
            mOperator = op;
            // Unlike the SolutionToBatchOp case, this node itself is reset.
            mOperator.reset();
        }
    }

    @Override
    public void visit(JoinOperator theOp) {
        // A BindJoin yields null, which every helper above passes on, so a transform from any root
        // above it returns null.
        if (theOp instanceof BindJoin) {
            // bind joins are not transformed
            mOperator = null;
        } else {
            binaryVisit(theOp);
        }
    }

    @Override
    public void visit(OperatorContainer container) {
        // The container is kept and its content swapped in place, so the container object is the
        // result even when the content changed, and its parent sees no change.
        container.getOperator().accept(this);
        if (mOperator != null) {
            // The content is reset whether it is new or reused.
            mOperator.reset();
            container.setOperator(mOperator);
            mOperator = container;
        }
    }

    @Override
    public void visit(ProfiledOperator op) {
        op.getArg().accept(this);
        if (mOperator != null) {
            mOperator.reset();
            // A new profiling wrapper is built on every visit, even over an unchanged argument, so
            // the parent always sees a changed child and is copied.
            mOperator = op.copyForArgument(mOperator);
        }
    }

    @Override
    public void visit(DescribeOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ScanOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(PathOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(PropertyPathOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(UnionOperator theOp) {
        naryVisit(theOp);
    }

    @Override
    public void visit(MinusOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(ProjectionOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(FilterOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(OrderByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(SliceOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(EmptyOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(SingletonOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(GroupByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(DistinctOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(SortOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ReasoningOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(BindOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(PropertyFunctionOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ValuesOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(IteratorOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(BlockBasedPropertyPathOperator op) {
        defaultVisit(op);
    }

    @Override
    public void visit(BGPIndexOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(AddOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(UpdateSequenceOperator theOp) {
        // Each update is visited but its result is overwritten right after: defaultVisit makes the
        // sequence itself the result, and a null from an update does not stop it.
        theOp.getUpdates().forEach(update -> update.accept(this));
        defaultVisit(theOp);
    }

    @Override
    public void visit(MoveOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ClearOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(CopyOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(CreateOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(DeleteDataOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(InsertDataOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ModifyOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(LoadOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(NaryJoinOperator theOp) {
        // One operand that cannot be transformed fails the whole n-ary join.
        naryVisit(theOp);
    }

    @Override
    public void visit(ServiceOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ServiceJoinOperator theOp) {
        // Handled as a one-child node: only its argument is visited and replaced.
        unaryVisit(theOp);
    }

    @Override
    public void visit(UnnestOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(ValidateOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(ValuesBatchOp op) {
        defaultVisit(op);
    }

    @Override
    public void visit(AbstractScanBatchOp<?> op) {
        // Scans of every element type share this leaf visit and are returned as they are.
        defaultVisit(op);
    }

    @Override
    public void visit(DistinctBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(FilterBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(MergeJoinBatchOp op) {
        binaryVisit(op);
    }

    @Override
    public void visit(UnsortedUnionBatchOp op) {
        // Both union kinds share naryVisit, so one failing child fails the union.
        naryVisit(op);
    }

    @Override
    public void visit(NaryUnionBatchOp op) {
        naryVisit(op);
    }

    @Override
    public void visit(BindBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(SliceBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(SortBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(SingleProjectionBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(GroupByBatchOp op) {
        unaryVisit(op);
    }

    @Override
    public void visit(ProfiledBatchOperator op) {
        // Unlike ProfiledOperator, the batch profiling wrapper is copied only when its argument
        // changes.
        unaryVisit(op);
    }

    @Override
    public void visit(DirectLookupJoinBatchOp op) {
        binaryVisit(op);
    }

    @Override
    public void visit(HashJoinBatchOp op) {
        binaryVisit(op);
    }

    @Override
    public void visit(InMemoryBatchOperator op) {
        // Treated as a leaf: returned as it is, with nothing below it visited.
        defaultVisit(op);
    }
}
