/*
 * Rebuilds a plan-node tree bottom-up: each visit method dispatches to the matching transform
 * overload and stores the rebuilt node in mNode, which callers read right after accept. The unary,
 * binary and n-ary helpers copy a node into its builder, mark the old node as current parent,
 * transform every child by recursive accept and read of mNode, and then build the replacement.
 * Leaf and most update nodes go to defaultTransform, which returns the node unchanged, so
 * subclasses change the tree by overriding individual transform methods or that hook. Exists
 * sub-expressions in filter, join and bind expressions are rewritten by running this same visitor
 * over their embedded patterns before the node's children are visited.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Utility for "transforming" trees of query plan nodes into a simpler, or more optimal form, depending on the type of transformation.
 */
public class TransformingPlanNodeVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

    /**
     * Result slot for the most recent visit. Every visit overwrites it, including nested ones, so
     * a caller must read it immediately after accept and before visiting anything else.
     */
    protected PlanNode mNode;

    /**
     * For each Exists it meets, transforms the Exists pattern with the enclosing visitor, so
     * subclass overrides apply inside Exists as well, and splices a copy carrying the new pattern
     * into the parent expression.
     */
    private final ExpressionVisitor mExistsTransformer = new ParentAwareExpressionVisitor() {
        @Override
        public void visit(final Exists theExpr) {
            // This recursion overwrites mNode, so it must finish before any enclosing node reads a
            // child result from mNode.
            final PlanNode aOptimized = TransformingPlanNodeVisitor.transform(theExpr.getNode(), TransformingPlanNodeVisitor.this);
            final Exists aNewExists = theExpr.copyForPattern(aOptimized);
            getParent().replaceArg(theExpr, aNewExists);
        }
    };

    /**
     * Simple static helper to make the code more readable. Applies the visitor to the node and returns the result.
     */
    public static PlanNode transform(final PlanNode theNode, final TransformingPlanNodeVisitor theVisitor) {
        // The visit dispatch stores its result in mNode, so reading getNode right after accept
        // yields the transformed form of theNode.
        theNode.accept(theVisitor);
        return theVisitor.getNode();
    }

    /**
     * Gets the current form of the transformation which may or may not have been completed yet.
     *
     * @return the transformed form of the original node
     */
    public PlanNode getNode() {
        return mNode;
    }

    /**
     * Even when no child changes, a fresh node is built from the builder rather than the input
     * being returned.
     */
    protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * The builder carries the old children into binaryVisit, which overwrites both sides before
     * the node is rebuilt.
     */
    protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
        final BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * Children in the builder are replaced wholesale by naryVisit, in the original child order.
     */
    protected PlanNode naryTransform(final NaryPlanNode theNode) {
        final NaryPlanNode.NaryPlanNodeBuilder aBuilder = theNode.toBuilder();
        naryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * Identity by default: the leaf and update overloads that call this keep the input instance,
     * and a subclass can override this one hook to handle all of them.
     */
    protected PlanNode defaultTransform(final PlanNode theNode) {
        return theNode;
    }

    /**
     * transformExists returns null here only for a null constraint. In that case the original node
     * goes straight to child transformation; otherwise the filter is first rebuilt with the
     * rewritten constraint.
     */
    protected PlanNode transform(FilterPlanNode theNode) {
        Expression aExpr = transformExists(theNode.getConstraint());

        if (aExpr != null) {
            return unaryTransform(theNode.toBuilder()
                                         .constraint(aExpr)
                                         .build());
        }
        else {
            return unaryTransform(theNode);
        }
    }

    protected PlanNode transform(UnionPlanNode theNode) {
        return naryTransform(theNode);
    }

    /**
     * Fast path: when no binding value contains an Exists, the bindings are left untouched and
     * only the child is transformed.
     */
    protected PlanNode transform(BindPlanNode theNode) {
        if (theNode.getBindings()
                   .values()
                   .stream()
                   .noneMatch(v -> Expressions.find(v, Expressions.is(Exists.class)).isFound())) {
            return unaryTransform(theNode);

        }

        // Rebinding happens on the builder's map, so the node passed to unaryTransform already
        // holds the rewritten expressions.
        final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

        for (final Map.Entry<Integer, Expression> e : aBuilder.getBindings().entrySet()) {
            aBuilder.bindTo(e.getKey(), transformExists(e.getValue()));
        }

        return unaryTransform(aBuilder.build());
    }

    /**
     * Same pattern as for filters: the constraint's Exists sub-expressions are rewritten first,
     * then both sides are transformed.
     */
    protected PlanNode transform(JoinPlanNode theNode) {
        Expression aExpr = transformExists(theNode.getConstraint());

        if (aExpr != null) {
            return binaryTransform(theNode.toBuilder()
                                          .constraint(aExpr)
                                          .build());
        }
        else {
            return binaryTransform(theNode);
        }
    }

    /**
     * A null expression passes through as null, which the callers use as the signal to keep the
     * original node.
     */
    protected Expression transformExists(final Expression theExpression) {
        if (theExpression != null) {
            return Expressions.apply(theExpression, mExistsTransformer);
        }
        else {
            return null;
        }
    }

    protected PlanNode transform(NaryJoinPlanNode theNode) {
        return naryTransform(theNode);
    }

    protected PlanNode transform(MinusPlanNode theNode) {
        return binaryTransform(theNode);
    }

    protected PlanNode transform(OrderPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ReasoningPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(SortPlanNode theNode) {
        return unaryTransform(theNode);
    }

    /**
     * The scope is parent for all of its nodes at once. The builder's node list is cleared and
     * refilled with each transformed node in iteration order, so the rebuilt scope holds exactly
     * the transformed members.
     */
    protected PlanNode transform(ScopeNode theNode) {
        currentParent(theNode);
        final Iterable<PlanNode> nodes = theNode.getAllNodes();

        final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder().clearNodes();

        // The static transform reads mNode right after each accept, so each element's result is
        // captured before the next element overwrites it.
        Streams.stream(nodes).map(n -> transform(n, this))
                     .forEach(aBuilder::join);

        // Parent must be reset only after the last member is transformed, pairing the
        // currentParent call above.
        resetParent();

        return aBuilder.build();
    }

    protected PlanNode transform(EmptyNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(SingletonNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ScanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DistinctPlanNode theNode) {
        return unaryTransform(theNode);
    }

    /**
     * The path is transformed first through pathVisit, which manages its own parent. Then each
     * endpoint that is a PatternPathTerminal has its pattern transformed and is rewrapped with the
     * same variable; other terminal kinds are kept as they are.
     */
    protected PlanNode transform(PathPlanNode theNode) {
        PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();

        pathVisit(theNode, aBuilder);

        currentParent(theNode);

        if (theNode.getPathStart() instanceof PatternPathTerminal) {
            ((PatternPathTerminal)theNode.getPathStart()).getPattern().accept(this);
            // mNode holds the start pattern's result here and is read before the end pattern's
            // visit overwrites it.
            aBuilder = aBuilder.pathStart(new PatternPathTerminal(theNode.getPathStart().getVariable(), mNode));
        }

        if (theNode.getPathEnd() instanceof PatternPathTerminal) {
            ((PatternPathTerminal)theNode.getPathEnd()).getPattern().accept(this);
            aBuilder = aBuilder.pathEnd(new PatternPathTerminal(theNode.getPathEnd().getVariable(), mNode));
        }

        resetParent();

        return aBuilder.build();
    }

    /**
     * The start-node pattern, when present, is transformed before the path and stored in a rebuilt
     * evaluation info. This visit sets no parent, so whatever parent is current at that point
     * stays in effect.
     */
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();

        PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
        if (aEvalInfo.getPathStartNodes() != null) {
            aEvalInfo.getPathStartNodes().accept(this);
            aBuilder = aBuilder.evaluationInfo(aEvalInfo.toBuilder().startPattern(mNode).build());
        }

        pathVisit(theNode, aBuilder);

        return aBuilder.build();
    }

    protected PlanNode transform(ReducedPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ProjectionPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(SlicePlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(GroupPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ValuesPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(BGPIndexPlanNode theNode) {
       return defaultTransform(theNode);
    }

    protected PlanNode transform(AddPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(MovePlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(CopyPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ClearPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(CreatePlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(InsertDataPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DeleteDataPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(final DescribePlanNode theNode) {
        return unaryTransform(theNode);
    }

    /**
     * Only a LogicalServiceQuery exposes a plan body to rewrite; any other query kind leaves the
     * service node unchanged.
     */
    protected PlanNode transform(ServicePlanNode theNode) {
        if (theNode.getQuery() instanceof LogicalServiceQuery) {
            return transformServiceBody(theNode.toBuilder(), (LogicalServiceQuery) theNode.getQuery());
        }
        else {
            return defaultTransform(theNode);
        }
    }

    /**
     * Transforms the service body with this visitor and puts a query with the new body into the
     * builder.
     */
    protected ServicePlanNode transformServiceBody(ServicePlanNode.ServicePlanNodeBuilder builder, LogicalServiceQuery query) {
        final PlanNode aTransformed = transform(query.body(), this);
        builder.query(query.replaceBody(aTransformed));
        return builder.build();
    }

    /**
     * Delete and insert templates are transformed before the WHERE clause, and all three results
     * go into one builder.
     */
    protected PlanNode transform(ModifyPlanNode theNode) {
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = transformDeleteAndInsert(theNode);

        aBuilder.where(transformWhere(theNode));

        return aBuilder.build();
    }

    /**
     * Subclasses can override this to handle the WHERE pattern separately from the templates.
     */
    protected PlanNode transformWhere(ModifyPlanNode theNode) {
        return transform(theNode.getWhere(), this);
    }

    /**
     * Null templates are skipped. The casts require that any override transforming a
     * ProjectionPlanNode returns a ProjectionPlanNode, or a ClassCastException follows.
     */
    protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(ModifyPlanNode theNode) {
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        if (theNode.getDelete() != null) {
            aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
        }
        if (theNode.getInsert() != null) {
            aBuilder.insert((ProjectionPlanNode)transform(theNode.getInsert(), this));
        }
        return aBuilder;
    }

    protected PlanNode transform(LoadPlanNode theNode) {
        return defaultTransform(theNode);
    }

    /**
     * Flattens nested sequences: if an update transforms into an UpdateSequencePlanNode, its
     * updates are spliced in place. For example, updates [A, B], where B becomes a sequence [C,
     * D], give [A, C, D].
     */
    protected PlanNode transform(UpdateSequencePlanNode theNode) {
        currentParent(theNode);
        List<UpdatePlanNode> aList = Lists.newArrayList();
        for (UpdatePlanNode aUpdatePlanNode : theNode.getUpdates()) {
            aUpdatePlanNode.accept(this);
            if (mNode instanceof UpdateSequencePlanNode) {
                Iterables.addAll(aList, ((UpdateSequencePlanNode)mNode).getUpdates());
            }
            else {
                // Any other result is cast, so transforms of update nodes must still return
                // UpdatePlanNode instances.
                aList.add((UpdatePlanNode) mNode);
            }
        }
        final PlanNode aNode = theNode.toBuilder().updates(aList).build();
        resetParent();
        return aNode;
    }

    protected PlanNode transform(HintNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ServiceTranslationResultPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(MaterializedSolutionsPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ServiceJoinPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(UnnestPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(AllNodesPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(OpaquePlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ValidatePlanNode theNode) {
        return defaultTransform(theNode);
    }

    /**
     * A unary node whose argument is null has no child to visit, so the parent is never set for
     * it. The builder's argument is used, which matters when the node was rebuilt beforehand, as
     * in the filter and bind overloads.
     */
    protected void unaryVisit(UnaryPlanNode theOldNode, UnaryPlanNodeBuilder<?> theBuilder) {
        if (theBuilder.getArg() != null) {
            currentParent(theOldNode);
            cleanup();
            theBuilder.arg(transformChild(theBuilder.getArg()));
            resetParent();
        }
    }

    /**
     * cleanup runs before each side. The left result is saved in a local because transforming the
     * right side overwrites mNode.
     */
    protected void binaryVisit(final BinaryPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        cleanup();
        final PlanNode aNode = transformChild(theBuilder.getLeft());
        cleanup();
        theBuilder.left(aNode)
                  .right(transformChild(theBuilder.getRight()));
        resetParent();
    }

    /**
     * Called before visiting each child of a node
     */
    protected void cleanup() {
        // Empty hook run before each child is visited; subclasses can override it to reset
        // per-child state.
        ;
    }

    /**
     * The array is sized to the old child count and filled in order; for example, three children
     * yield a three-element array that replaces the builder's children.
     */
    protected void naryVisit(final NaryPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        int i = 0;
        final PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
        for (PlanNode aChild : theOldNode.getChildNodes()) {
            cleanup();
            aMutatedChildren[i++] = transformChild(aChild);
        }

        theBuilder.children(new ArrayIterable<>(aMutatedChildren));

        resetParent();
    }

    /**
     * Every child visit goes through here, so a subclass can intercept the transform of each child
     * in one place.
     */
    protected PlanNode transformChild(PlanNode theChild) {
        theChild.accept(this);
        return mNode;
    }

    /**
     * The builder's path, not the old node's, is transformed with the old node as parent, and then
     * written back into the builder.
     */
    protected void pathVisit(final PropertyPathPlanNode theOldNode, final PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
        currentParent(theOldNode);
        theBuilder.getPath().accept(this);
        theBuilder.path(mNode);
        resetParent();
    }

    /**
     * Reads the path from the old node rather than the builder. The return value repeats mNode and
     * is ignored by transform(PathPlanNode).
     */
    protected PlanNode pathVisit(final PathPlanNode theOldNode, final PathPlanNode.PathPlanNodeBuilder theBuilder) {
        currentParent(theOldNode);
        theOldNode.getPath().accept(this);
        theBuilder.path(mNode);
        resetParent();
        return mNode;
    }

    /**
     * The final visit methods make the transform overloads the extension point; the few non-final
     * visits can also be overridden directly.
     */
    @Override
    public final void visit(EmptyNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(FilterPlanNode theNode) {
        mNode = transform(theNode);
    }

    /**
     * Overload resolution happens at compile time, so this join variant goes to the most specific
     * transform overload that accepts it.
     */
    @Override
    public final void visit(NestedLoopJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BindJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(BlockBindJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(GraceHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MergeJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DirectHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MaterializedHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(NaryJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(OrderPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReasoningPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ScanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ScopeNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SingletonNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SortPlanNode theNode) {
    	mNode = transform(theNode);
    }

    @Override
    public final void visit(UnionPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DistinctPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReducedPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SlicePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ProjectionPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BindPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(GroupPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ValuesPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MinusPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(PathPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(PropertyPathPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BGPIndexPlanNode theNode) {
        mNode = transform(theNode);
    }


    @Override
    public final void visit(final DescribePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(final ServicePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(AddPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(UpdateSequencePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(CreatePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(CopyPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ClearPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MovePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DeleteDataPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(InsertDataPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ModifyPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(LoadPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(HintNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(ServiceTranslationResultPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(MaterializedSolutionsPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(UnnestPlanNode theNode) { mNode = transform(theNode); }

    @Override
    public void visit(AllNodesPlanNode theNode) { mNode = transform(theNode); }

    @Override
    public void visit(OpaquePlanNode theNode) { mNode = transform(theNode); }

    @Override
    public void visit(ValidatePlanNode theNode) { mNode = transform(theNode); }
}
