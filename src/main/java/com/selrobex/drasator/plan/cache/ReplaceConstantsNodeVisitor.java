/*
 * Rewrites a plan tree so that each constant first gets a dictionary ID and then, where the
 * position predicate allows, is passed through the replacement operator. Each node transform
 * rebuilds its node through the node's builder. Scan terms are tagged by their triple position,
 * while path endpoints, VALUES rows and reasoning terms are tagged OTHER. Filter, join, bind and
 * projection expressions are walked by the inner sub-visitor, which shares state with this
 * visitor: its mNode must be set to the owning node before each walk. Service nodes hand
 * replacement to their query builder, and EXISTS patterns recurse back into this visitor.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.util.AssignConstantIds;

import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public class ReplaceConstantsNodeVisitor extends AssignConstantIds {

    /**
     * Applied only after ID assignment, and only where mPositionPredicate accepts the owner and
     * position; its result is what ends up in the rebuilt plan.
     */
    private final UnaryOperator<Constant> mReplacements;

    /**
     * One instance is reused for every expression walk, so whichever transform last set its mNode
     * is the owner that replace sees.
     */
    private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();

    /**
     * Read only when rewriting service queries; scan, filter and other constants ignore it.
     */
    private final boolean mPerformValidation;

    /**
     * Decides per owner node and term position whether a constant is replaced or only given its
     * ID.
     */
    private final TermPositionPredicate mPositionPredicate;

    /**
     * Variable names
     */
    private final IntFunction<String> mVarNames;

    /**
     * Uses no variable-name function, so service queries keep their own variable names; validation
     * is on and the BASE predicate is used.
     */
    public ReplaceConstantsNodeVisitor(MappingDictionary dictionary,
                                       UnaryOperator<Constant> theReplacements) {
        this(dictionary, theReplacements, null, true, TermPositionPredicate.BASE);
    }

    /**
     * theVarNames may be null, in which case service queries keep their existing variable names.
     */
    public ReplaceConstantsNodeVisitor(MappingDictionary dictionary,
                                       UnaryOperator<Constant> theReplacements,
                                       IntFunction<String> theVarNames,
                                       boolean validate,
                                       TermPositionPredicate predicate) {
        super(dictionary);
        mReplacements = theReplacements;
        mPerformValidation = validate;
        mPositionPredicate = predicate;
        mVarNames = theVarNames;
    }

    /**
     * The ID is always assigned before the predicate is asked, so a rejected constant still comes
     * back with its ID; for example, if the predicate rejects (scan, GRAPH), the graph constant is
     * returned ID-assigned but unreplaced. The cast relies on assignID returning a Constant for a
     * Constant input.
     */
    protected Constant replace(Constant t, PlanNode theOwner, TermPosition position) {
        Constant c = (Constant) assignID(t);

        return mPositionPredicate.apply(theOwner, position)
               ? mReplacements.apply(c)
               : c;
    }

    @Override
    public JoinPlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

        // A join may have no constraint, in which case the expression walk is skipped and only the
        // children are rewritten.
        if (aBuilder.getConstraint() != null) {
            // Root gives the top expression a parent, so a constraint that is a bare constant can
            // still be swapped through getParent().replaceArg; the result is read back with
            // getArg.
            Root aRootProvider = new Root(aBuilder.getConstraint());

            mSubVisitor.mNode = theNode;

            aRootProvider.accept(mSubVisitor);

            aBuilder.constraint(aRootProvider.getArg());
        }
        
        // The constraint is walked before the children are visited, because child transforms
        // overwrite the shared mSubVisitor.mNode.
        binaryVisit(theNode, aBuilder);
        
        return aBuilder.build();
    }

    @Override
    public FilterPlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Unlike the join case, the filter constraint is not checked for null here.
        Root aRootProvider = new Root(aBuilder.getConstraint());

        mSubVisitor.mNode = theNode;

        aRootProvider.accept(mSubVisitor);

        aBuilder.constraint(aRootProvider.getArg());
        
        unaryVisit(theNode, aBuilder);
        
        return aBuilder.build();
    }

    @Override
    public ServicePlanNode transform(ServicePlanNode theNode) {
        // The position predicate is not consulted for service queries; the builder replaces
        // constants with the dictionary, the operator and the validation flag.
        ServiceQuery.ServiceQueryBuilder queryBuilder = theNode.getQuery().toBuilder();

        if (mVarNames != null) {
            queryBuilder = queryBuilder.varNames(mVarNames);
        }

        return theNode.toBuilder().query(queryBuilder
                                                 .replaceConstants(getDictionary(),
                                                                   mReplacements,
                                                                   mPerformValidation)
                                                 .build())
                .build();
    }

    @Override
    protected PlanNode transform(ServiceJoinPlanNode theNode) {
        // Each service node goes through transform(ServicePlanNode), while the argument is
        // dispatched generically through this visitor.
        return theNode.toBuilder()
                .serviceNodes(theNode.getServiceNodes().stream().map(sn -> transform(sn))
                        .collect(Collectors.toList()))
                .arg(transform(theNode.getArg(), this))
                .build();
    }

    @Override
    public PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Rewrite the initial paths resulting from path reduction
        PropertyPathEvaluationInfo evalInfo = theNode.getEvaluationInfo();
        // The start nodes and original path produced by path reduction may be null, and they are
        // rewritten only when present.
        PlanNode startPattern = evalInfo.getPathStartNodes();
        PlanNode originalPath = evalInfo.getOriginalPath();

        aBuilder.path(transform(theNode.getPath(), this));
        if (startPattern != null) {
            startPattern = transform(startPattern, this);
        }
        if (originalPath != null) {
            originalPath = transform(originalPath, this);
        }
        // The comparison is by reference: the evaluation info is rebuilt only when at least one
        // rewritten sub-plan is a different object from the stored one.
        if (startPattern != evalInfo.getPathStartNodes() || originalPath != evalInfo.getOriginalPath()) {
            aBuilder.evaluationInfo(evalInfo.toBuilder()
                                            .startPattern(startPattern)
                                            .originalPath(originalPath)
                                            .build());
        }

        // Both path endpoints are tagged OTHER, so the predicate sees them as neither subject nor
        // object.
        if (theNode.getPathStart().isConstant()) {
            aBuilder.pathStart(replace((Constant) theNode.getPathStart(), theNode, TermPosition.OTHER));
        }

        if (theNode.getPathEnd().isConstant()) {
            aBuilder.pathEnd(replace((Constant) theNode.getPathEnd(), theNode, TermPosition.OTHER));
        }

        return aBuilder.build();
    }

    @Override
    public ScanNode transform(ScanNode theNode) {
        return replaceScanConstants(theNode);
    }

    @Override
    protected PlanNode transform(ValuesPlanNode theNode) {
        ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Replace the values row by row, keeping each row's bindings together
        Function<ValuesPlanNode.Bindings, ValuesPlanNode.Bindings> aCanonicalization = theOldBindings -> {
            // Each value is wrapped in a constant expression so it can pass through replace, then
            // unwrapped back to its raw value under the same variable; rows keep their order.
            PlanNodes.BindingsBuilder aBindingsBuilder = PlanNodes.bindingsBuilder();
            theOldBindings.forEach(
                    aOld -> aBindingsBuilder.add(aOld.getVariable(),
                                                 replace(Expressions.constant(aOld.getValue()), theNode, TermPosition.OTHER).getValue().value()));
            return aBindingsBuilder.build();
        };

        // The original variable list is passed again, so the columns are unchanged and only the
        // values differ.
        return aBuilder
                .setBindings(theNode.getVars(),
                             theNode.getBindings()
                                     .stream()
                                     .map(aCanonicalization)
                                     .collect(Collectors.toList()))
                .build();


    }

    @Override
    public BindPlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The children are visited first, and the bindings are then read from the builder and
        // rewritten one by one.
        unaryVisit(theNode, aBuilder);

        Map<Integer, Expression> aMap = aBuilder.getBindings();

        Map<Integer, Expression> aNewMap = Maps.newHashMap();

        for (Map.Entry<Integer, Expression> aEntry : aMap.entrySet()) {
            // The walk runs on a copy because the sub-visitor replaces arguments in place and
            // would otherwise alter the original node's expression.
            Root aRootProvider = new Root(aEntry.getValue().copy());

            mSubVisitor.mNode = theNode;

            aRootProvider.accept(mSubVisitor);

            aNewMap.put(aEntry.getKey(), aRootProvider.getArg());
        }

        // The new map has the same variable keys as the old one, with the rewritten expressions as
        // values.
        aBuilder.bindAll(aNewMap);

        return aBuilder.build();
    }

    @Override
    public ProjectionPlanNode transform(ProjectionPlanNode theNode) {
        // The owner is set here because transformProjectionElement, which runs the walk, does not
        // set it itself.
        mSubVisitor.mNode = theNode;

        return super.transform(theNode);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends Expression> T transformProjectionElement(T theSource) {
        // The sub-visitor rewrites in place, so it works on a copy, and the rewritten element is
        // then handed to the inherited transform.
        Root aRootProvider = new Root(theSource.copy());

        aRootProvider.accept(mSubVisitor);

        return (T) super.transformProjectionElement(aRootProvider.getArg());
    }

    /**
     * Subject, predicate, object and graph are each tagged with their own position, so the
     * predicate can, for example, replace objects but not predicates. The context is tested with
     * Expressions.isConstant rather than its own isConstant method.
     */
    protected ScanNode replaceScanConstants(ScanNode theScan) {
        ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();

        if (theScan.getSubject().isConstant()) {
            aBuilder.subject(replace((Constant) theScan.getSubject(),
                                     theScan,
                                     TermPosition.SUBJECT));
        }

        if (theScan.getPredicate().isConstant()) {
            aBuilder.predicate(replace((Constant) theScan.getPredicate(),
                                       theScan,
                                       TermPosition.PREDICATE));
        }

        if (theScan.getObject().isConstant()) {
            aBuilder.object(replace((Constant)theScan.getObject(),
                                    theScan,
                                    TermPosition.OBJECT));
        }
        
        QueryTerm aContext = theScan.getContext();

        if (Expressions.isConstant(aContext)) {
            aBuilder.context(replace((Constant) theScan.getContext(), theScan, TermPosition.GRAPH));
        }

        // Sort types, sort type, cardinality and cost are copied explicitly so the rebuilt scan
        // keeps the original's estimates; the asserts check that sort type and order survive the
        // rebuild.
        ScanNode aResult = aBuilder.sortTypes(theScan.getSortTypes())
                .sortType(theScan.getSortType())
                .cardinality(theScan.getCardinality())
                .cost(theScan.getCost())
                .build();

        assert aResult.getSortType().equals(theScan.getSortType());
        assert aResult.getOrder() == theScan.getOrder();

        return aResult;
    }

    @Override
    public ReasoningPlanNode transform(ReasoningPlanNode theNode) {
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();

        unaryVisit(theNode, aBuilder);

        // Non-constant terms pass through unchanged. Guava's Lists.transform returns a view that
        // applies the function whenever an element is read.
        return aBuilder.terms(Lists.transform(theNode.getTerms(),
                                              t->(t instanceof Constant)
                                                 ? replace((Constant) t, theNode, TermPosition.OTHER)
                                                 : t))
                .build();
    }

    /**
     * Walks an expression tree and swaps each Constant in its parent for the result of the outer
     * replace, tagged with mNode and mPosition.
     */
    final class ReplaceConstantsSubVisitor extends ParentAwareExpressionVisitor {

        private PlanNode mNode;

        /**
         * Stays OTHER except while inside an EQ comparison or an IN expression.
         */
        private TermPosition mPosition = TermPosition.OTHER;

        @Override
        public void visit(Compare theExpr) {
            // Only EQ switches to EQUALITY; for example, the constant in ?x = 5 is tagged
            // EQUALITY, while in ?x < 5 it keeps the enclosing position, which is OTHER at the
            // top. The old position is restored afterwards so later siblings are unaffected.
            if (theExpr.getOp() == Compare.Op.EQ) {
                TermPosition pos = mPosition;

                mPosition = TermPosition.EQUALITY;

                super.visit(theExpr);

                mPosition = pos;
            }
            else {
                super.visit(theExpr);
            }
        }

        @Override
        public void visit(In theExpr) {
            // Every argument of IN is tagged EQUALITY, including the tested expression, and the
            // enclosing position is restored afterwards.
            TermPosition pos = mPosition;

            mPosition = TermPosition.EQUALITY;

            super.visit(theExpr);

            mPosition = pos;
        }

        @Override
        public void visit(Exists theExpr) {
            PlanNode aOwner = mNode;

            // The inner pattern is rewritten by the outer visitor, whose nested transforms
            // overwrite mNode, so the owner is saved and restored for constants visited later in
            // the same expression.
            getParent().replaceArg(theExpr, theExpr.copyForPattern(TransformingPlanNodeVisitor.transform(theExpr.getNode(), ReplaceConstantsNodeVisitor.this)));

            mNode = aOwner;
        }

        @Override
        public void visit(Constant theExpr) {
            // The constant is replaced in its parent using the currently recorded owner node and
            // position.
            getParent().replaceArg(theExpr, ReplaceConstantsNodeVisitor.this.replace(theExpr, mNode, mPosition));
        }
    }
}
